/*
 * Builds charts from tiny CSV tables opened with CoreLocalDataTableManager and checks edge cases
 * of several chart types. These are series counts when group values match subject names or miss an
 * axis value, and waterfall bar placement found by scanning rendered pixel colours. Also covered
 * are dark-theme label colours against their fill and the last point of a Kaplan-Meier curve.
 */
package net.ralsania.dataviewer.ui.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.local.core.CoreLocalDataTableManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knowm.xchart.CategoryChart;

class ChartTypesTest {

    @TempDir
    Path dir;

    /**
     * Each call writes t.csv at the same path, which works because JUnit gives each test its own
     * temp dir.
     */
    private IDataTableRef open(String aCsv) throws IOException {
        Path f = Files.writeString(dir.resolve("t.csv"), aCsv);
        return new CoreLocalDataTableManager().getDataTableRef(f.toUri(), null, null);
    }

    /**
     * Keeps the order of aNames, which the chart types rely on to tell columns apart.
     */
    private static List<DataTableColumnMeta> cols(IDataTableRef aRef, String... aNames) {
        return List.of(aNames).stream().map(aRef.getMetaData()::getColumn).toList();
    }

    /** Top and bottom pixel row of each run of columns painted in the colour, left to right. */
    private static List<int[]> bars(BufferedImage aImg, int aRgb) {
        // For each pixel column, top and bottom are the first and last y whose RGB matches, with
        // alpha masked off. Adjacent matching columns form one bar, recorded from its first column
        // only, and a column with no match ends the run. For example, matches at x 10..20 and x
        // 30..40 give two entries.
        List<int[]> bars = new ArrayList<>();
        int[] bar = null;
        for (int x = 0; x < aImg.getWidth(); x++) {
            int top = -1;
            int bottom = -1;
            for (int y = 0; y < aImg.getHeight(); y++) {
                if ((aImg.getRGB(x, y) & 0xFFFFFF) == aRgb) {
                    top = top < 0 ? y : top;
                    bottom = y;
                }
            }
            if (top < 0) {
                bar = null;
            } else if (bar == null) {
                // Later columns of the same run are ignored, so slanted or antialiased edges do
                // not change the recorded extent.
                bars.add(bar = new int[] { top, bottom });
            }
        }
        return bars;
    }

    @Test
    void spaghettiGroupNamedLikeASubject() throws IOException {
        // Two subjects, A and B, whose group values carry the same names. The test expects four
        // series, so group series are not merged with subject series of the same name.
        IDataTableRef ref = open("T,V,S,G\n1,1,A,A\n2,2,A,A\n1,3,B,B\n");
        var chart = new SpaghettiPlotChartType().createChart(ref,
                List.of(cols(ref, "T"), cols(ref, "V"), cols(ref, "S")), cols(ref, "G"), ChartThemeOption.XCHART);
        assertEquals(4, chart.getSeriesCollection().size());
    }

    @Test
    void radarGroupWithoutValuesOnAnAxis() throws IOException {
        // Group B has no X value; two series are still expected, one per group.
        IDataTableRef ref = open("G,X,Y,Z\nA,10,1,1\nA,20,2,2\nB,,3,3\n");
        var chart = new RadarChartType().createChart(ref, List.of(cols(ref, "X", "Y", "Z")), cols(ref, "G"),
                ChartThemeOption.XCHART);
        assertEquals(2, chart.getSeriesCollection().size());
    }

    @Test
    void waterfallStepAndTotalBelowTheAxis() throws IOException {
        IDataTableRef ref = open("L,V\nA,10\nB,-30\n");
        var chart = (CategoryChart) new WaterfallChartType().createChart(ref, List.of(cols(ref, "L"), cols(ref, "V")),
                List.of(), ChartThemeOption.XCHART);
        // Hiding the legend keeps its colour swatches from adding extra pixel runs to the scan.
        chart.getStyler().setLegendVisible(false);
        var img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        chart.paint(img.createGraphics(), 800, 600);
        // The first run of the first colour is bar A. The second colour is expected to give two
        // runs, the falling step B and then the total.
        int[] a = bars(img, 0x4CAF50).get(0);
        List<int[]> red = bars(img, 0xF44336);
        // B falls from the running total 10 to -20; the total -20 hangs down from the zero line.
        assertEquals(a[0], red.get(0)[0], 2);
        assertEquals(a[1], red.get(1)[0], 2);
        assertEquals(red.get(0)[1], red.get(1)[1], 2);
    }

    @Test
    void darkThemeLabelsContrastWithTheirFill() throws IOException {
        IDataTableRef ref = open("L,V\nA,10\nB,-30\n");
        var chart = (CategoryChart) new WaterfallChartType().createChart(ref, List.of(cols(ref, "L"), cols(ref, "V")),
                List.of(), ChartThemeOption.DARK);
        // The styler picks the label colour from the fill it is given: dark text on a white fill,
        // light text on a black fill.
        assertEquals(new Color(30, 30, 30), chart.getStyler().getLabelsFontColor(Color.WHITE));
        assertEquals(new Color(210, 210, 210), chart.getStyler().getLabelsFontColor(Color.BLACK));
    }

    @Test
    void kaplanMeierCurveReachesTheLastCensoring() {
        // Two subjects at risk and one failure at time 2 give survival 1 × (1 − 1/2) = 0.5. The
        // expected last point carries that value on to the censoring at time 5.
        var km = KaplanMeierEstimator.estimate(List.of(new KaplanMeierEstimator.Observation(2, true),
                new KaplanMeierEstimator.Observation(5, false)));
        assertEquals(new KaplanMeierEstimator.SurvivalPoint(5, 0.5), km.curvePoints().getLast());
    }
}
