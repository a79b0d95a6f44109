/*
 * A title bar with a preferred height of PANEL_HEIGHT: one centred label whose font, foreground
 * and border come from the TitlePanel.* look-and-feel defaults when those keys are set. The font
 * and enabled overrides forward to the label, so callers style the bar by styling the panel.
 */
package it.renletec.f3xx.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class TitlePanel extends JPanel {
	
	private static final long serialVersionUID = -784051943466442677L;
	
	public static final int PANEL_HEIGHT= 32;
	
	/**
	 * Null while the superclass constructor runs, and assigned only in init.
	 */
	private JLabel		titleLabel; 
	
	public TitlePanel() {
		this( false);
	}
	
	public TitlePanel( boolean isDoubleBuffered) {
		super( new BorderLayout(0, 0), isDoubleBuffered);
		init();
	}
	
	protected void init() {
		UIDefaults uiDefaults= UIManager.getDefaults();
		
		setPreferredSize( new Dimension( 100, PANEL_HEIGHT));
		
		Color color= uiDefaults.getColor( "TitlePanel.foreground");
		
		if ( color != null) {
		
			setForeground( color);
		
		}
		
		Border border= uiDefaults.getBorder( "TitlePanel.border");
		
		if ( border!= null) {
		
			setBorder( border);
		
		}
		
		titleLabel= new JLabel("Title");

		Font font= uiDefaults.getFont( "TitlePanel.font");
		
		if ( font != null) {
		
			setFont( font);
		
		}
		
		// The foreground was set before the label existed, and setForeground is not overridden, so
		// these lines copy the panel's state onto the label; getFont also covers the case where no
		// TitlePanel.font key exists.
		titleLabel.setEnabled( isEnabled());
		
		titleLabel.setFont( getFont());
		
		titleLabel.setForeground( getForeground());
		
		titleLabel.setHorizontalAlignment( SwingConstants.CENTER);
		
		add( titleLabel, BorderLayout.CENTER );
	} 

	public void setText( String text) {
		titleLabel.setText( text);
	}
	
	public String getText() {
		return titleLabel.getText();
	}
	
    public void setFont(Font font)
    {
        super.setFont(font);
        // JPanel's constructor installs the look-and-feel font through setFont before titleLabel
        // is assigned, so the label can still be null here.
        if ( titleLabel!= null) {
        	titleLabel.setFont( font);
        }
    }

    public void setEnabled( boolean en)
    {
        super.setEnabled( en);
        if ( titleLabel!= null) {
        	titleLabel.setEnabled( en);
        }
    }

}
