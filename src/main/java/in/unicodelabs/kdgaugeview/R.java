package in.unicodelabs.kdgaugeview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int animationTime = 0x7f040036;
        public static final int dialActiveColor = 0x7f0401d2;
        public static final int dialInactiveColor = 0x7f0401d3;
        public static final int dialSpeedAlertColor = 0x7f0401d4;
        public static final int dialSpeedColor = 0x7f0401d5;
        public static final int divisionCircleColor = 0x7f0401e3;
        public static final int maxSpeed = 0x7f040406;
        public static final int minSpeed = 0x7f040411;
        public static final int speed = 0x7f04057c;
        public static final int speedDialRingInnerPadding = 0x7f04057d;
        public static final int speedDialRingWidth = 0x7f04057e;
        public static final int speedLimitTextColor = 0x7f04057f;
        public static final int speedLimitTextSize = 0x7f040580;
        public static final int speedTextColor = 0x7f040581;
        public static final int speedTextSize = 0x7f040582;
        public static final int speed_limit = 0x7f040583;
        public static final int subDivisionCircleColor = 0x7f0405b9;
        public static final int unitOfMeasurement = 0x7f0406be;
        public static final int unitOfMeasurementTextColor = 0x7f0406bf;
        public static final int unitOfMeasurementTextSize = 0x7f0406c0;
    }

    public static final class styleable {
        public static final int[] kdgaugeview = {
                0x7f040036, 0x7f0401d2, 0x7f0401d3, 0x7f0401d4,
                0x7f0401d5, 0x7f0401e3, 0x7f040406, 0x7f040411,
                0x7f04057c, 0x7f04057d, 0x7f04057e, 0x7f04057f,
                0x7f040580, 0x7f040581, 0x7f040582, 0x7f040583,
                0x7f0405b9, 0x7f0406be, 0x7f0406bf, 0x7f0406c0
        };
        public static final int kdgaugeview_animationTime = 0;
        public static final int kdgaugeview_dialActiveColor = 1;
        public static final int kdgaugeview_dialInactiveColor = 2;
        public static final int kdgaugeview_dialSpeedAlertColor = 3;
        public static final int kdgaugeview_dialSpeedColor = 4;
        public static final int kdgaugeview_divisionCircleColor = 5;
        public static final int kdgaugeview_maxSpeed = 6;
        public static final int kdgaugeview_minSpeed = 7;
        public static final int kdgaugeview_speed = 8;
        public static final int kdgaugeview_speedDialRingInnerPadding = 9;
        public static final int kdgaugeview_speedDialRingWidth = 10;
        public static final int kdgaugeview_speedLimitTextColor = 11;
        public static final int kdgaugeview_speedLimitTextSize = 12;
        public static final int kdgaugeview_speedTextColor = 13;
        public static final int kdgaugeview_speedTextSize = 14;
        public static final int kdgaugeview_speed_limit = 15;
        public static final int kdgaugeview_subDivisionCircleColor = 16;
        public static final int kdgaugeview_unitOfMeasurement = 17;
        public static final int kdgaugeview_unitOfMeasurementTextColor = 18;
        public static final int kdgaugeview_unitOfMeasurementTextSize = 19;
    }
}
