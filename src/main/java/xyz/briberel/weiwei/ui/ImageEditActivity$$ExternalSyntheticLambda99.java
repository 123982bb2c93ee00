/*
 * A Runnable that keeps a progress bar, a text view and three ints given at construction, and on
 * run passes all five, in constructor order, to ImageEditActivity._lambda$uploadHistoryNow$23,
 * which holds the actual work.
 */
package xyz.briberel.weiwei.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ImageEditActivity$$ExternalSyntheticLambda99 implements Runnable {
    public final ProgressBar f$0;
    public final int f$1;
    public final TextView f$2;
    public final int f$3;
    public final int f$4;
    public ImageEditActivity$$ExternalSyntheticLambda99(ProgressBar bar, int i, TextView view, int i2, int i3) {
        this.f$0 = bar;
        this.f$1 = i;
        this.f$2 = view;
        this.f$3 = i2;
        this.f$4 = i3;
    }
    @Override
    public final void run() {
        ImageEditActivity._lambda$uploadHistoryNow$23(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
