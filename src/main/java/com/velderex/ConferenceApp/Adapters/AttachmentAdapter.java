/*
 * Backs a list of conversation attachments with one row per file: the file name, a preview for
 * image files or an icon for other files, and a delete button. Callers change the list through
 * addAttachment, removeAttachment and clearAttachments, each of which refreshes the views, and can
 * keep it across recreation with saveToBundle and loadFromBundle. getView and getItemViewType both
 * decide from the extension whether a file is an image, so the two kinds of row are recycled
 * separately.
 */
package com.velderex.ConferenceApp.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Models.ConversationAttachment;
import com.velderex.ConferenceApp.R;

import java.io.IOException;
import java.util.ArrayList;

public class AttachmentAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<ConversationAttachment> attachments;

    public AttachmentAdapter(Context context) {
        attachments = new ArrayList<ConversationAttachment>();
        this.context = context;
    }

    @Override
    public int getCount() {
        // The list can be null after loadFromBundle reads a bundle without the attachments key,
        // and the count is then 0.
        if (attachments == null) {
            return 0;
        }
        return attachments.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ConversationAttachment item = attachments.get(position);

        AttachmentViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.attachment, parent, false);

            holder = new AttachmentViewHolder();
            holder.deleteTextView = (TextView)convertView.findViewById(R.id.deleteIcon);
            holder.iconTextView = (TextView)convertView.findViewById(R.id.attachment_icon_text_view);
            holder.iconImageView = (ImageView)convertView.findViewById(R.id.attachment_icon_image_view);
            holder.filenameTextView = (TextView)convertView.findViewById((R.id.attachment_name_textview));

            convertView.setTag(holder);

            // The icon typeface is set only when a row is inflated; recycled rows keep it.
            holder.deleteTextView.setTypeface(Configuration.getInstance().getIconSolidTypeface(context));
            holder.iconTextView.setTypeface(Configuration.getInstance().getIconSolidTypeface(context));
        } else {
            holder = (AttachmentViewHolder)convertView.getTag();
        }

        // The extension includes its dot, as the suffix checks below show, so the two parts join
        // directly. Example: "report" and ".PDF" show "report.PDF" and, once lowercased, do not
        // count as an image.
        holder.filenameTextView.setText(item.getFilename() + item.getExtension());

        String extension = item.getExtension().toLowerCase();
        if (extension.endsWith(".jpg")
            || extension.endsWith(".jpeg")
            || extension.endsWith(".png")
            || extension.endsWith(".gif")
            || extension.endsWith(".bmp")) {

            // The image file is decoded whole from disk, then rotated to match its EXIF
            // orientation.
            holder.iconImageView.setImageDrawable(Drawable.createFromPath(item.getFile().getPath()));
            holder.iconTextView.setVisibility(View.GONE);
            holder.iconImageView.setRotation(this.rotationForAttachment(item));

        } else {
            // Only the image view is hidden here. Because image and non-image rows have separate
            // view types, a recycled row was built for the same kind, so its visibility never
            // needs resetting.
            holder.iconImageView.setVisibility(View.GONE);
        }

        // A new listener is bound on each call, so a recycled row deletes the attachment it now
        // shows, not the one it was first built for.
        holder.deleteTextView.setOnClickListener(new OnClickListener(item) {
            @Override
            public void onClick(View view) {
                removeAttachment(attachment);
            }
        });

        return convertView;
    }

    /**
     * Maps the EXIF orientation tag to degrees: the rotate tags give 90, 180 or 270, while normal,
     * flipped or transposed tags, a missing tag and a read error all give 0.
     */
    private float rotationForAttachment(ConversationAttachment item) {
        float rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(item.getFile().getAbsolutePath());
            int rotationTag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (rotationTag == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90f;
            } else if (rotationTag == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180f;
            } else if (rotationTag == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270f;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rotation;
    }

    public ArrayList<ConversationAttachment> getAttachments() {
        return this.attachments;
    }

    public void addAttachment(ConversationAttachment attachment) {
        this.attachments.add(attachment);
        notifyDataSetChanged();
    }

    public void removeAttachment(ConversationAttachment attachment) {
        // Removes the first entry equal to the given attachment.
        this.attachments.remove(attachment);
        notifyDataSetChanged();
    }

    public void clearAttachments() {
        this.attachments.clear();
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        return this.attachments.size() == 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is an image row and 0 is any other. This extension test has to match the one in
        // getView, and getViewTypeCount has to stay 2.
        ConversationAttachment item = attachments.get(position);
        String extension = item.getExtension().toLowerCase();
        if (extension.endsWith(".jpg")
                || extension.endsWith(".jpeg")
                || extension.endsWith(".png")
                || extension.endsWith(".gif")
                || extension.endsWith(".bmp")) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void saveToBundle(Bundle bundle) {
        // The list is stored as a Serializable, so the attachments in it have to be serializable
        // for the state to be saved.
        bundle.putSerializable("attachments", this.attachments);
    }

    public void loadFromBundle(Bundle bundle) {
        // Replaces the whole list with the saved one instead of merging the two.
        this.attachments = (ArrayList<ConversationAttachment>)bundle.getSerializable("attachments");
        notifyDataSetChanged();
    }

    public class AttachmentViewHolder {
        TextView deleteTextView;
        TextView iconTextView;
        ImageView iconImageView;
        TextView filenameTextView;
    }

    /**
     * Carries the attachment a row was bound to into that row's anonymous click handler.
     */
    abstract public class OnClickListener implements View.OnClickListener {
        ConversationAttachment attachment;

        public OnClickListener(ConversationAttachment attachment) {
            this.attachment = attachment;
        }
    }
}
