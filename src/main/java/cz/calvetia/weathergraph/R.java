package cz.calvetia.weathergraph;

public final class R {
    private R() {}

    public static final class drawable {
        public static int day = 2131165332;
        public static int days = 2131165333;
        public static int fade_green = 2131165339;
        public static int hour = 2131165342;
        public static int info = 2131165363;
        public static int month = 2131165385;
        public static int months = 2131165386;
        public static int toast_background = 2131165440;
        public static int week = 2131165443;
        public static int weeks = 2131165444;

        private drawable() {}
    }

    public static final class id {
        public static int buttonDay = 2131230811;
        public static int buttonDays = 2131230812;
        public static int buttonHours = 2131230813;
        public static int buttonMonth = 2131230814;
        public static int buttonMonths = 2131230815;
        public static int buttonWeek = 2131230817;
        public static int buttonWeeks = 2131230818;
        public static int chart = 2131230827;
        public static int custom_toast_message = 2131230849;
        public static int data_text = 2131230852;
        public static int fetch_action = 2131230895;
        public static int preferences = 2131231058;
        public static int settings = 2131231103;
        public static int show_info = 2131231108;
        public static int textPickedDateTime = 2131231156;
        public static int textPickedValue = 2131231157;

        private id() {}
    }

    public static final class layout {
        public static int custom_toast = 2131427357;
        public static int main = 2131427382;
        public static int settings_activity = 2131427454;

        private layout() {}
    }

    public static final class menu {
        public static int main = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {}
    }

    public static final class raw {
        public static int ringtone = 2131755008;

        private raw() {}
    }

    public static final class string {
        public static int air_pressure = 2131820571;
        public static int air_temperature_text = 2131820572;
        public static int all = 2131820573;
        public static int connection_error = 2131820611;
        public static int current_time_text = 2131820613;
        public static int daily_set_0 = 2131820614;
        public static int daily_set_5 = 2131820615;
        public static int date_out_of_range = 2131820616;
        public static int day_text = 2131820617;
        public static int days_text = 2131820618;
        public static int dew_point = 2131820619;
        public static int district = 2131820620;
        public static int empty_data = 2131820621;
        public static int fetch_cancelled = 2131820628;
        public static int fetch_text = 2131820629;
        public static int find_nearest = 2131820630;
        public static int getting_data_please_wait = 2131820631;
        public static int global_radiation = 2131820632;
        public static int ground_temperature_text = 2131820633;
        public static int hourly_sat_7 = 2131820635;
        public static int hourly_set_0 = 2131820636;
        public static int hourly_set_5 = 2131820637;
        public static int hours_text = 2131820638;
        public static int humidity_text = 2131820639;
        public static int hydro_thermal_time = 2131820640;
        public static int info_text = 2131820642;
        public static int last_update_text = 2131820644;
        public static int leaf_moistening_text = 2131820645;
        public static int loading_data = 2131820646;
        public static int location = 2131820647;
        public static int month_text = 2131820686;
        public static int months_text = 2131820687;
        public static int precipitation_text = 2131820756;
        public static int preferences_text = 2131820758;
        public static int reserve_text = 2131820759;
        public static int soil_moisture_text = 2131820766;
        public static int soil_temperature_text = 2131820767;
        public static int temperature_text = 2131820770;
        public static int thermal_time = 2131820771;
        public static int vapour_pressure_deficit = 2131820774;
        public static int voltage_text = 2131820775;
        public static int weathergraph_activity = 2131820776;
        public static int week_text = 2131820777;
        public static int weeks_text = 2131820778;
        public static int wind_direction_text = 2131820779;
        public static int wind_strength_text = 2131820780;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131886091;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2132017152;
        public static int preferences = 2132017153;

        private xml() {}
    }
}
