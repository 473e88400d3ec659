package br.com.belmefen.voice;

public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static int baseUrlInput = 2131230802;
        public static int bindNumberButton = 2131230806;
        public static int callButton = 2131230811;
        public static int destinationInput = 2131230853;
        public static int dialerContainer = 2131230854;
        public static int emailInput = 2131230876;
        public static int lineNumberInput = 2131230936;
        public static int lineSpinner = 2131230937;
        public static int loginButton = 2131230941;
        public static int loginContainer = 2131230942;
        public static int logoutButton = 2131230943;
        public static int passwordInput = 2131231041;
        public static int refreshButton = 2131231056;
        public static int statusText = 2131231116;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}

        public static int action_bind_number = 2131623963;
        public static int action_call = 2131623964;
        public static int action_login = 2131623965;
        public static int action_logout = 2131623966;
        public static int action_refresh = 2131623967;
        public static int app_name = 2131623969;
        public static int hint_base_url = 2131623994;
        public static int hint_email = 2131623995;
        public static int hint_line_number = 2131623996;
        public static int hint_number = 2131623997;
        public static int hint_password = 2131623998;
        public static int status_idle = 2131624113;
        public static int title_dialer = 2131624114;
        public static int title_login = 2131624115;
    }
}
