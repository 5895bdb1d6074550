package co.velverel.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_account = 0x7f04001d;
        public static int ic_arrow_back = 0x7f04001e;
        public static int ic_clear_search = 0x7f040025;
        public static int ic_delete = 0x7f040026;
        public static int ic_home = 0x7f040027;
        public static int ic_pickup_history = 0x7f040028;
        public static int ic_pickup_notification = 0x7f040029;
        public static int ic_pickup_receipt = 0x7f04002a;
        public static int ic_requests = 0x7f04002b;
        public static int ic_search = 0x7f04002c;
        public static int ic_shopping_bag = 0x7f04002d;
        public static int category_food = 0x7f040002;
        public static int category_hygiene = 0x7f040003;
        public static int category_accessory = 0x7f040001;
        public static int category_toy = 0x7f040006;
        public static int category_medicine = 0x7f040004;
        public static int category_other = 0x7f040005;
        public static int google_logo = 0x7f04001a;
        public static int velverel_logo = 0x7f04002e;

        private drawable() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f0a0026;
        public static int google_api_key = 0x7f0a0027;
        public static int google_app_id = 0x7f0a0028;
        public static int project_id = 0x7f0a006f;

        private string() {}
    }

    public static final class style {
        public static int Theme_VelveRel = 0x7f0b0009;

        private style() {}
    }
}
