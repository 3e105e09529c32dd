/*
 * Adds a left swipe to a RecyclerView that reveals a strip of buttons under the swiped row and
 * routes taps on them to listeners. While a row moves, ItemTouchHelper calls onChildDraw, which
 * asks the subclass's instantiateUnderlayButton for that position's buttons once, caches them in
 * buttonsBuffer and paints them through drawButtons, where each button records its click region.
 * When the swipe completes, onSwiped makes those buttons current and stores the row in swipedPos.
 * Later taps inside that row go through the gesture detector to the button whose region holds the
 * tap, while a touch above or below the row queues it in recoverQueue and has it rebound. The
 * constructor sets the static context that UnderlayButton.onDraw reads, so a SwipeHelper must
 * exist before any button draws.
 */
package com.welmetix.welmetix.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Swipe-to-left callback that draws clickable underlay buttons beneath the swiped item.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {

    /**
     * Pixel width given to each button; it sets both how far a row can slide and the swipe
     * threshold computed in onSwiped.
     */
    private final static int BUTTON_WIDTH = 200;
    public RecyclerView recyclerView;
    public List<UnderlayButton> buttons;
    public GestureDetector gestureDetector;
    /**
     * Adapter position of the row left open, or a negative value when no row is open; onTouch
     * ignores touches while it is negative.
     */
    public int swipedPos = -1;
    public float swipeThreshold  =  0.5f;
    /**
     * Buttons built during drawing, keyed by adapter position; onSwiped empties it after taking
     * the entry for the swiped row.
     */
    public Map<Integer, List<UnderlayButton>> buttonsBuffer;
    /**
     * Positions waiting to be rebound by recoverSwipedItem.
     */
    public Queue<Integer> recoverQueue;
    public static NVUtils nvUtils;
    @SuppressLint("StaticFieldLeak")
    public static Context context;


    public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The first button whose recorded region holds the tap gets the click. Regions are set
            // only by UnderlayButton.onDraw, so a button that has not been drawn yet never
            // matches.
            for (UnderlayButton button : buttons)
                if  (button.onClick(e.getX(), e.getY()))
                        break;
            return true;
        }
    };

    public View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent e) {
            // Returning false here and at the end lets the RecyclerView and ItemTouchHelper still
            // receive every event.
            if (swipedPos < 0) return false;
            Point point = new Point((int) e.getRawX(), (int) e.getRawY());

            RecyclerView.ViewHolder swipedViewHolder = recyclerView.findViewHolderForAdapterPosition(swipedPos);
            if(swipedViewHolder!=null && swipedViewHolder.itemView!=null) {
                View swipedItem = swipedViewHolder.itemView;
                Rect rect = new Rect();
                swipedItem.getGlobalVisibleRect(rect);

                if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_MOVE) {
                    // Raw screen coordinates are compared with the row's global visible rect on
                    // the vertical axis only, so a touch anywhere across the row's height counts
                    // as inside it.
                    if (rect.top < point.y && rect.bottom > point.y)
                        gestureDetector.onTouchEvent(e);
                    else {
                        // A touch outside the open row closes it: the position is queued,
                        // swipedPos is cleared and the row is rebound.
                        recoverQueue.add(swipedPos);
                        swipedPos = -1;
                        recoverSwipedItem();
                    }
                }
            }
            return false;
        }
    };

    public SwipeHelper(Context context, RecyclerView recyclerView) {
        // Dragging is disabled (no drag directions) and only left swipes are enabled.
        super(0, ItemTouchHelper.LEFT);
        this.recyclerView = recyclerView;
        this.buttons = new ArrayList<>();
        SwipeHelper.context = context;
        this.gestureDetector = new GestureDetector(context, gestureListener);
        this.recyclerView.setOnTouchListener(onTouchListener);
        nvUtils = new NVUtils(context);
        buttonsBuffer = new HashMap<>();
        // This override makes add ignore a position that is already queued, so one drain rebinds
        // each row once.
        recoverQueue = new LinkedList<Integer>() {
            @Override
            public boolean add(Integer o) {
                if (contains(o))
                    return false;
                else
                    return super.add(o);
            }
        };
        attachSwipe();
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        int pos = viewHolder.getAdapterPosition();
        // The previously open row is queued for rebinding. When no row was open the queued value
        // is negative, and recoverSwipedItem skips it.
        if(swipedPos!=pos){
            recoverQueue.add(swipedPos);
        }

        swipedPos = pos;
        // Buttons cached while this row was drawn become the ones that taps are matched against.
        // Otherwise the current list is emptied and taps find nothing.
        if (buttonsBuffer.containsKey(swipedPos)){
            buttons = buttonsBuffer.get(swipedPos);
        }
        else{
            buttons.clear();
        }
        // Emptying the cache makes the next swipe of any row call instantiateUnderlayButton again.
        buttonsBuffer.clear();
        // Example: two buttons on a 1000 px row give 0.5 * 2 * 200 / 1000 = 0.2 of the row width.
        swipeThreshold = 0.5f * buttons.size() * BUTTON_WIDTH / viewHolder.itemView.getWidth();
        recoverSwipedItem();
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return swipeThreshold;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
         // ItemTouchHelper passes its default values in; the escape velocity becomes a tenth of
         // its default and the velocity threshold five times its default.
         return 0.1f  *  defaultValue;
    }

    @Override
    public float getSwipeVelocityThreshold(float defaultValue) {
        return 5.0f * defaultValue;
    }

    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int pos = viewHolder.getAdapterPosition();
        float translationX = dX;
        View itemView = viewHolder.itemView;

        // A negative position means the holder is no longer bound to an adapter item. The position
        // is recorded and the method returns without calling super, so no translation is applied
        // in that frame.
        if (pos < 0){
            swipedPos = pos;
            return;
        }

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (dX < 0) {
                List<UnderlayButton> buffer = new ArrayList<>();

                // Buttons for a position are built once and reused on every later frame of the
                // swipe.
                if (!buttonsBuffer.containsKey(pos)) {
                    instantiateUnderlayButton(viewHolder, buffer);
                    buttonsBuffer.put(pos, buffer);
                } else {
                    buffer = buttonsBuffer.get(pos);
                }

                // Scale the swipe distance to the total width of the buttons
                translationX = dX * buffer.size() * BUTTON_WIDTH / itemView.getWidth();
                // For two buttons on a 1000 px row, a drag of -500 gives -500 * 2 * 200 / 1000 =
                // -200, so a full drag moves the row by the 400 px the buttons take.
                drawButtons(c, itemView, buffer, pos, translationX);
            }
        }
        // super receives the scaled offset, so the row moves by exactly the width of the strip
        // revealed beneath it.
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    public final synchronized void recoverSwipedItem(){
        // Each queued position of zero or more is passed to notifyItemChanged, which has the
        // adapter rebind that row and redraw it.
        while (!recoverQueue.isEmpty()){
            int pos = recoverQueue.poll();
            if(pos> -1) {
                recyclerView.getAdapter().notifyItemChanged(pos);
            }
        }
    }

    /**
     * The revealed width is split evenly and filled from the row's right edge leftward, so the
     * first button in the list is the rightmost. With dX of -400 and two buttons, the first spans
     * right-200 to right and the second spans right-400 to right-200.
     */
    public final void drawButtons(Canvas c, View itemView, List<UnderlayButton> buffer, int pos, float dX){
        float right = itemView.getRight();
        float dButtonWidth = (-1) *dX / buffer.size();

        for (UnderlayButton button:buffer) {
            float left = right - dButtonWidth;
            button.onDraw(c, new RectF(left, itemView.getTop(), right, itemView.getBottom()), pos);
            right = left;
        }
    }

    public void attachSwipe(){
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(this);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Button painted under a row; it keeps the rect and position of its last draw so that a tap
     * can be matched to it.
     */
    public static class UnderlayButton {
        public Resources resources;
        public String text;
        public int imageResId;
        public int color;
        public int pos;
        public RectF clickRegion;
        public UnderlayButtonClickListener clickListener;

        public UnderlayButton(String text, int imageResId, int color, UnderlayButtonClickListener clickListener, Resources resources) {
            this.text = text;
            this.imageResId = imageResId;
            this.color = color;
            this.clickListener = clickListener;
            this.resources = resources;
        }

        /**
         * Before the first draw clickRegion is null, so the button reports no click; on a hit, the
         * listener gets the position from the last draw.
         */
        public boolean onClick(float x, float y){
            if (clickRegion!=null && clickRegion.contains(x, y)){
                clickListener.onClick(pos);
                return true;
            }
            return false;
        }

        public void onDraw(Canvas c, RectF rectF, int pos){
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imageResId);
            Paint p = new Paint();
            p.setColor(color);
            c.drawRect(rectF,p);
            p.setColor(Color.BLACK);

            // Icon size in dp is 30 unless an integer resource with the matching name exists and
            // is positive; dpToPx then converts both values to pixels.
            int sH = 30;
            int sW = 30;
            String rfull = "nv_center_removeIcon_height";
            @SuppressLint("DiscouragedApi") int cousIdRfull = context.getResources().getIdentifier(rfull, "integer", context.getPackageName());
            if(cousIdRfull != 0) {
                int t = context.getResources().getInteger(cousIdRfull);
                if (t > 0) {
                    sH = t;
                }
            }
            rfull = "nv_center_removeIcon_width";
            //noinspection DiscouragedApi
            cousIdRfull = context.getResources().getIdentifier(rfull, "integer", context.getPackageName());
            if(cousIdRfull != 0) {
                int t = context.getResources().getInteger(cousIdRfull);
                if (t > 0) {
                    sW = t;
                }
            }
            UIUtils uiUtils = new UIUtils(context);
            sW = uiUtils.dpToPx(sW);
            sH = uiUtils.dpToPx(sH);
            bitmap = Bitmap.createScaledBitmap(bitmap, sW, sH, true);

            Rect r = new Rect();
            float cHeight = rectF.height();
            float cWidth = rectF.width();
            // r is a new empty Rect, so all of its values are zero and x and y reduce to half the
            // cell's width and height. Subtracting half the bitmap's size then centres it: a 200 x
            // 120 cell with a 60 x 60 icon draws at left+70, top+30.
            float x = (cWidth/2f) - (r.width()/2f) - r.left;
            float y = (cHeight/2f) + (r.height()/2f) - r.bottom;
            c.drawBitmap(bitmap, rectF.left+x-(bitmap.getWidth()/2), rectF.top+y-(bitmap.getHeight()/2),p);

            // Saving the drawn rect and position is what lets onClick match later taps to this
            // button.
            clickRegion = rectF;
            this.pos = pos;
        }
    }

    /**
     * Receives the adapter position the button was last drawn for.
     */
    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }
}
