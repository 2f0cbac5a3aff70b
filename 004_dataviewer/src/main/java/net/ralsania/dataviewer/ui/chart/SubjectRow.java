package net.ralsania.dataviewer.ui.chart;

/**
 * Data for one subject in a swimmer plot.
 */
record SubjectRow(String subject, double duration, int row)
{
}
