package net.ralsania.dataviewer.ui.widgets;

import javax.swing.KeyStroke;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * Keyboard accelerator made of two {@link javax.swing.KeyStroke}s typed one after the other.
 *
 * The first keystroke is the leading part of the accelerator, the second keystroke is expected after it.
 */
@AllArgsConstructor
@Getter
@Builder
public class ChainedKeyStroke {
  /**
   * Keystroke that starts the chain; second must follow it.
   */
  private KeyStroke first;
  private KeyStroke second;
}
