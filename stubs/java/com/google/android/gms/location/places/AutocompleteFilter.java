// Stand-in for the Google Play services Places SDK (com.google.android.gms:play-services-places), written from this
// app's callers: MapFragment restricts the place search to one country.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
    private final String country;

    private AutocompleteFilter(String country) {
        this.country = country;
    }

    public static class Builder {
        private String country;

        public Builder() {
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }
}
