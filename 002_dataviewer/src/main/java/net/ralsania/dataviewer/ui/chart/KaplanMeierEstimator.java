package net.ralsania.dataviewer.ui.chart;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Kaplan-Meier survival estimator.
 * <p>
 * Computes the empirical survival function from right-censored time-to-event data.
 */
final class KaplanMeierEstimator {

    private KaplanMeierEstimator() {
    }

    /**
     * A single observation: time-to-event with an event indicator.
     *
     * @param time  time at which the event occurred or observation was censored
     * @param event true if the event occurred; false if right-censored
     */
    record Observation(double time, boolean event) {
    }

    /**
     * A survival curve point.
     *
     * @param time     time coordinate
     * @param survival survival probability S(t)
     */
    record SurvivalPoint(double time, double survival) {
    }

    /**
     * Censor mark on the curve.
     *
     * @param time     time at which the observation was censored
     * @param survival the survival probability at time of censoring
     */
    record CensorMark(double time, double survival) {
    }

    /**
     * Result of a Kaplan-Meier estimation: survival curve points + censor marks.
     *
     * @param curvePoints the step-function curve points
     * @param censorMarks the censor tick marks
     */
    record KMResult(List<SurvivalPoint> curvePoints, List<CensorMark> censorMarks) {
    }

    /**
     * Computes the Kaplan-Meier survival curve.
     * <p>
     * The returned curve uses a step-function representation: two points per event time
     * (one at the event time with the pre-drop survival, one after the drop).
     *
     * @param aObservations the observation list; may be null or empty
     *
     * @return the survival curve and censor marks
     */
    static KMResult estimate(List<Observation> aObservations) {
        // A null or empty input gives empty lists rather than the single starting point at
        // survival 1.
        if (aObservations == null || aObservations.isEmpty()) {
            return new KMResult(List.of(), List.of());
        }

        // Sort by (time asc, event first)
        List<Observation> sorted = new ArrayList<>(aObservations);
        // At equal times events sort before censorings, so an observation censored at an event
        // time still counts as at risk for that drop.
        sorted.sort(Comparator
                .comparingDouble(Observation::time)
                .thenComparingInt(o -> o.event() ? 0 : 1));

        List<SurvivalPoint> curve = new ArrayList<>();
        List<CensorMark> censors = new ArrayList<>();

        int nAtRisk = sorted.size();
        double survival = 1.0;

        // Initial point
        curve.add(new SurvivalPoint(0, 1.0));

        int i = 0;
        while (i < sorted.size()) {
            double currentTime = sorted.get(i).time();
            int events = 0;
            int censored = 0;
            // Times are grouped by exact double equality; values that differ only by rounding form
            // separate steps.
            while (i < sorted.size() && sorted.get(i).time() == currentTime) {
                if (sorted.get(i).event()) {
                    events++;
                } else {
                    censored++;
                }
                i++;
            }

            if (events > 0) {
                // Step-function: two vertices at this time
                // 1) record survival before this event (valid for [prevTime, currentTime))
                curve.add(new SurvivalPoint(currentTime, survival));
                // 2) update survival at the event — this defines S(t) for [currentTime, nextTime)
                survival *= (1.0 - (double) events / nAtRisk);
                curve.add(new SurvivalPoint(currentTime, survival));
            }

            if (censored > 0) {
                // Record censor marks at current survival level
                for (int c = 0; c < censored; c++) {
                    // Each mark uses survival after any drop at the same time, so it sits on the
                    // lower step.
                    censors.add(new CensorMark(currentTime, survival));
                }
            }

            // Both events and censorings leave the risk set only after this time is processed, so
            // nAtRisk never reaches zero before the division above.
            nAtRisk -= (events + censored);
        }

        // Extend the curve horizontally to the last observation so trailing censor marks sit on it.
        double lastTime = sorted.get(sorted.size() - 1).time();
        if (lastTime > curve.get(curve.size() - 1).time()) {
            curve.add(new SurvivalPoint(lastTime, survival));
        }

        return new KMResult(curve, censors);
    }
}
