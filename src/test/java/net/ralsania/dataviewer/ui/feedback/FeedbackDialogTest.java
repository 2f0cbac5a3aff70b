/*
 * Checks FeedbackDialog.validate on name, email, subject and message: it returns null when all
 * pass, otherwise the message for the first field that fails.
 */
package net.ralsania.dataviewer.ui.feedback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class FeedbackDialogTest {

  @Test
  void validateReportsFirstFailingField() {
    // Spaces around the name do not fail validation.
    assertNull(FeedbackDialog.validate(" Ann ", "ann@example.org", "Hi", "Text"));
    // Subject and message are empty too, yet the email message is returned, so the email is
    // checked before the subject.
    assertEquals("Please enter a valid email address.", FeedbackDialog.validate("Ann", "ann@example", "", ""));
    assertEquals("Please enter a subject.", FeedbackDialog.validate("Ann", "ann@example.org", "  ", "Text"));
    // 5001 characters is one over the 5000-character limit.
    assertEquals("Message must not exceed 5000 characters.",
        FeedbackDialog.validate("Ann", "ann@example.org", "Hi", "x".repeat(5001)));
  }
}
