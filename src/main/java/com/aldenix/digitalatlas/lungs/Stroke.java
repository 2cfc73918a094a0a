/*
 * Mutable pair of a Path and the Paint it is drawn with; both are null until their setters run,
 * and the setters keep the objects they are given.
 */
package com.aldenix.digitalatlas.lungs;

import android.graphics.Paint;
import android.graphics.Path;

/** One stroke drawn with the pencil: its path and the paint it is drawn with. */
public class Stroke {

    private Path path;
    private Paint paint;

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public Paint getPaint() {
        return paint;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }
}
