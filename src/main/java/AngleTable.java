/**
 * Integer trigonometry in whole degrees, scaled so that 1024 stands for 1. cos and sin fold any
 * angle from 0 to 359 onto the first quadrant of a single cosine table and set the sign by
 * quadrant. angleOf turns a vector into a degree by searching a tangent table, and
 * angleToDirection maps a degree onto one of eight direction codes.
 */
public class AngleTable {

    /**
     * The table has ninety-one entries, index 0 to 90, so folded indices such as 90 - angle and
     * 180 - angle can reach both ends.
     */
    private static int cosTable[] = {
            1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016, 1014, 1011, 
            1008, 1005, 1002, 998, 994, 989, 984, 979, 974, 968, 
            962, 956, 949, 943, 935, 928, 920, 912, 904, 896, 
            887, 878, 868, 859, 849, 839, 828, 818, 807, 796, 
            784, 773, 761, 749, 737, 724, 711, 698, 685, 672, 
            658, 644, 630, 616, 602, 587, 573, 558, 543, 527, 
            512, 496, 481, 465, 449, 433, 416, 400, 384, 367, 
            350, 333, 316, 299, 282, 265, 248, 230, 213, 195, 
            178, 160, 143, 125, 107, 89, 71, 54, 36, 18, 
            0
    };
    /**
     * The table has ninety entries in the same 1024 scale, rising with the index. angleOf takes
     * the first index whose entry is not below the slope, so the search only works while the table
     * stays in ascending order.
     */
    private static int tanTable[] = {
            0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 
            181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 
            373, 393, 414, 435, 456, 477, 499, 522, 544, 568, 
            591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 
            859, 890, 922, 955, 989, 1024, 1060, 1098, 1137, 1178, 
            1220, 1265, 1311, 1359, 1409, 1462, 1518, 1577, 1639, 1704, 
            1774, 1847, 1926, 2010, 2100, 2196, 2300, 2412, 2534, 2668, 
            2813, 2974, 3152, 3349, 3571, 3822, 4107, 4435, 4818, 5268, 
            5807, 6465, 7286, 8340, 9743, 11704, 14644, 19539, 29324, 58665
    };

    /**
     * Valid for 0 to 359. Gives 1024 at 0, 0 at 90 and -1024 at 180. 360 to 449 give 0. Small
     * negative angles index below 0 and throw.
     */
    public static int cos(int angle) {
        switch (angle / 90) {
            case 0:
                return cosTable[angle];

            case 1:
                // For example, 120 folds to -cosTable[60], giving -512.
                return -cosTable[180 - angle];

            case 2:
                return -cosTable[angle - 180];

            case 3:
                return cosTable[360 - angle];
        }
        return 0;
    }

    /**
     * Mirror of cos: 0 at 0, 1024 at 90, -1024 at 270, over the same 0 to 359 range.
     */
    public static int sin(int angle) {
        switch (angle / 90) {
            case 0:
                return cosTable[90 - angle];

            case 1:
                return cosTable[angle - 90];

            case 2:
                return -cosTable[270 - angle];

            case 3:
                return -cosTable[angle - 270];
        }
        return 0;
    }

    public static int angleOf(int dx, int dy) {
        if (dx == 0) {
            if (dy >= 0)
                return 90;
            else
                return 270;
        }
        // The slope dy/dx is scaled by 1024 to match the table, and abs drops the sign, which the
        // quadrant tests below restore. For dx = 10 and dy = 10 the slope is 1024, first reached
        // at index 45.
        int slope = Math.abs((dy << 10) / dx);
        for (int i = 0; i < 90; i++)
            if (slope <= tanTable[i]) {
                // The same index becomes i, 180 - i, 360 - i or 180 + i by quadrant, so dx = -10
                // with dy = 10 gives 135, and dy = 0 with dx < 0 gives 180.
                if (dy >= 0)
                    if (dx > 0)
                        return i;
                    else
                        return 180 - i;
                if (dx > 0)
                    return 360 - i;
                else
                    return 180 + i;
            }

        // slope steeper than the table covers: treat as vertical
        if (dy >= 0)
            return 90;
        else
            return 270;
    }

    public static int angleToDirection(int angle) {
        // Doubling and then dividing by 45 splits the circle into sixteen 22.5-degree bins, and
        // each direction code covers two neighbouring bins, with bins 15 and 0 joined across 0.
        // For example, 100 gives 200 / 45 = 4 and code 8, and 350 gives 15 and code 6.
        switch ((angle << 1) / 45) {
            case 0:
            case 15:
                return 6;

            case 1:
            case 2:
                return 9;

            case 3:
            case 4:
                return 8;

            case 5:
            case 6:
                return 7;

            case 7:
            case 8:
                return 4;

            case 9:
            case 10:
                return 1;

            case 11:
            case 12:
                return 2;

            case 13:
            case 14:
                return 3;
        }
        // Angles of 360 and above, and of -23 and below, land outside bins 0 to 15 and get 5.
        return 5;
    }
}
