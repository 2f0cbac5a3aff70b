package net.ralsania.dataviewer.ui.chart;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Kaplan-Meier survival estimator.
 * Computes the step-function survival curve and censor marks from time-to-event data.
 */
class KaplanMeierEstimator {

  record Observation(double time, boolean event) {}

  record SurvivalPoint(double time, double survival) {}

  record CensorMark(double time, double survival) {}

  record KMResult(List<SurvivalPoint> curvePoints, List<CensorMark> censorMarks) {}

  /**
   * Compute the Kaplan-Meier survival estimate.
   *
   * @param observations list of time-to-event observations (event=true for death/event, false for censored)
   * @return survival curve points and censor marks
   */
  static KMResult estimate(List<Observation> observations) {
    // Null or empty input yields an empty curve and no marks, not the (0, 1.0) start point.
    if (observations == null || observations.isEmpty()) {
      return new KMResult(List.of(), List.of());
    }

    // Sort by time, events before censored at same time
    List<Observation> sorted = new ArrayList<>(observations);
    // Events sort before censored at equal times so that censored subjects at time t are still
    // counted in the risk set for events at t.
    sorted.sort(Comparator.comparingDouble(Observation::time)
        .thenComparing(o -> o.event() ? 0 : 1));

    List<SurvivalPoint> curve = new ArrayList<>();
    List<CensorMark> censors = new ArrayList<>();

    int nAtRisk = sorted.size();
    double survival = 1.0;

    // Start at time 0 with survival 1.0
    curve.add(new SurvivalPoint(0, 1.0));

    int i = 0;
    while (i < sorted.size()) {
      double currentTime = sorted.get(i).time();
      int events = 0;
      int censored = 0;

      // Count all events and censored at this time point
      while (i < sorted.size() && sorted.get(i).time() == currentTime) {
        if (sorted.get(i).event()) {
          events++;
        } else {
          censored++;
        }
        i++;
      }

      // Each event time adds two points at the same x, giving a vertical drop. Example: 10 at
      // risk, 2 events, survival 1.0 becomes 0.8.
      if (events > 0) {
        // Survival before the drop
        curve.add(new SurvivalPoint(currentTime, survival));
        // Update survival: S(t) = S(t-1) * (1 - d_i / n_i)
        survival *= (1.0 - (double) events / nAtRisk);
        // Survival after the drop
        curve.add(new SurvivalPoint(currentTime, survival));
      }

      // Record censor marks at current survival level
      if (censored > 0) {
        for (int c = 0; c < censored; c++) {
          censors.add(new CensorMark(currentTime, survival));
        }
      }

      // Both events and censored leave the risk set only after this time's survival update.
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
