package lk.appslanka.kanidistribution.stock;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.Predicate;

import cn.pedant.SweetAlert.R;
import lk.appslanka.kanidistribution.JobTestBase;

/**
 * What the stock jobs' tests share: looking up the screens' lists and dialogs as a user sees them.
 */
public abstract class StockScreens extends JobTestBase {

    /** Half a second of app time; bounded, since scanners and progress wheels animate forever. */
    protected static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps the confirm button of the dialog on top. */
    protected static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        idle();
    }

    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + ": "
                + ((TextView) dialog.findViewById(R.id.content_text)).getText();
    }

    /** The list under root whose adapter has this type (the category strips hold lists too). */
    protected static RecyclerView list(View root, Class<?> adapter) {
        return (RecyclerView) find(root, view -> view instanceof RecyclerView
                && adapter.isInstance(((RecyclerView) view).getAdapter()));
    }

    protected static View find(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row on screen at this position, after a layout pass. */
    protected static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.getChildAt(position);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
