package net.ralsania.dataviewer.ui.scp;

import javax.swing.JFrame;

import lombok.Getter;
import lombok.Setter;

/**
 * SCP service whose frame operations currently do nothing; only the enabled flag is kept.
 */
public class SCPService {
	
	@Setter @Getter private boolean enabled = false;
	
	/**
	 * Does nothing; only the enabled flag carries state.
	 */
	public void enableForFrame(JFrame aFrame) {
		
	}
	
	public void disableForFrame(JFrame aFrame) {
		
	}
	
	public void setForFrame(JFrame aFrame, int aAffinity) {
		
	}
	
}
