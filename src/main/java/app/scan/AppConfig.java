package app.scan;

import app.util.PrefsHelper;

import com.example.magnifying.Magnifying;

import view.ViewfinderView;

public class AppConfig {
    /** Slot 1 holds the frame shape chosen in Menushow; unset means round (3). */
    public void apply(Magnifying magnifying) {
        String shape = PrefsHelper.loadValue(1);
        // A non-numeric saved value throws NumberFormatException; an empty one falls back to
        // round.
        ViewfinderView.frameShape = shape.isEmpty() ? 3 : Integer.parseInt(shape);
        magnifying.viewfinderView.invalidate();
    }
}
