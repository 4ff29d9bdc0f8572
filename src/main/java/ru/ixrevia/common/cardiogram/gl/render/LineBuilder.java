/*
 * Gathers line segments with a fixed thickness and position, then passes them to a GridMesh in
 * build.
 */
package ru.ixrevia.common.cardiogram.gl.render;

import java.util.ArrayList;
import java.util.List;

import ru.ixrevia.common.cardiogram.gl.program.ZoomAaLineProgram;
import ru.ixrevia.common.cardiogram.gl.series.Series;

public class LineBuilder {

    private float thickness;
    private float position;
    private final List<GridMesh.Segment> segments = new ArrayList<>();

    public LineBuilder(float thickness, float position) {
        this.thickness = thickness;
        this.position = position;
    }

    public void addSegment(float x0, float y0, float x1, float y1) {
        segments.add(new GridMesh.Segment(x0, y0, x1, y1));
    }

    public GridMesh build(Series series, ZoomAaLineProgram gridProgram) {
        return new GridMesh(series, segments, thickness, position, gridProgram);


    }
}
