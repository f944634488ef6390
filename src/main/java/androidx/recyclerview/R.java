package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class styleable {
        public static int[] RecyclerView = {16842948, 16842987, 16842993, attr.fastScrollEnabled, attr.fastScrollHorizontalThumbDrawable, attr.fastScrollHorizontalTrackDrawable, attr.fastScrollVerticalThumbDrawable, attr.fastScrollVerticalTrackDrawable, attr.layoutManager, attr.reverseLayout, attr.spanCount, attr.stackFromEnd};
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

        private styleable() {
        }
    }

    public static final class attr {
        public static int fastScrollEnabled = 2130968714;
        public static int fastScrollHorizontalThumbDrawable = 2130968715;
        public static int fastScrollHorizontalTrackDrawable = 2130968716;
        public static int fastScrollVerticalThumbDrawable = 2130968717;
        public static int fastScrollVerticalTrackDrawable = 2130968718;
        public static int layoutManager = 2130968757;
        public static int recyclerViewStyle = 2130968813;
        public static int reverseLayout = 2130968819;
        public static int spanCount = 2130968850;
        public static int stackFromEnd = 2130968856;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131165309;
        public static int fastscroll_margin = 2131165310;
        public static int fastscroll_minimum_range = 2131165311;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165319;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131165320;
        public static int item_touch_helper_swipe_escape_velocity = 2131165321;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131361977;

        private id() {
        }
    }
}
