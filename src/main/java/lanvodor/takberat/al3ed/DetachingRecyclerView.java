package lanvodor.takberat.al3ed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * This class detaches itself from the adapter when the RecyclerView is detached from the window.
 * That way it doesn't keep the adapter in memory while the RecyclerView, if maintained in memory by
 * the OS, isn't drawn.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also recycles the current item views. The adapter is not restored on
        // reattach, so a reused view needs one set again.
        this.swapAdapter(null, true);
    }
}
