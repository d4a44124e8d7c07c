// Stand-in for the Google Play services class of this name, written for this app with only the
// members the app calls: which parts of the account the sign-in asks for.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    /**
     * ID only here; the real DEFAULT_SIGN_IN also asks for the profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false, true);

    final boolean email;
    final boolean profile;
    final boolean id;

    private GoogleSignInOptions(boolean email, boolean profile, boolean id) {
        this.email = email;
        this.profile = profile;
        this.id = id;
    }

    public static final class Builder {
        private boolean email;
        private boolean profile;
        private boolean id;

        public Builder(GoogleSignInOptions options) {
            email = options.email;
            profile = options.profile;
            id = options.id;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public Builder requestId() {
            id = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, profile, id);
        }
    }
}
