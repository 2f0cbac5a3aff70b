package net.ralsania.dataviewer.ui.tableview;

/**
 * Thrown when the requested set of columns to pin does not fit in the view's content width.
 */
public class PinSpaceUnavailableException extends IllegalStateException {

  private static final long serialVersionUID = 1L;

  private final int requestedWidth;

  private final int availableBudget;

  public PinSpaceUnavailableException(int aRequestedWidth, int aAvailableBudget) {

    // Both numbers go into the message and are also kept as fields so a caller can report them
    // without parsing the text.
    super("Not enough space to pin: requested " + aRequestedWidth + "px, budget " + aAvailableBudget + "px");
    requestedWidth = aRequestedWidth;
    availableBudget = aAvailableBudget;
  }

  public int getRequestedWidth() {

    return requestedWidth;
  }

  public int getAvailableBudget() {

    return availableBudget;
  }
}
