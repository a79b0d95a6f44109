/*
 * Looks up optional operator classes once, when the class is initialised: a server login dialog
 * and three factory calibration panels. It searches the application's own class path first, then
 * the operator jar beside the application's code location. The static flag records whether the
 * lookup succeeded and gates every build method. Each builder creates its object by reflection
 * through a constructor taking a Frame or an FlsDevice. Any failure in a builder clears the flag,
 * so operator mode stays off for the rest of the run.
 */
package it.renletec.f3xx.operator;

import it.renletec.fls.FlsDevice;
import it.renletec.log.Logger;

import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;

import javax.swing.JPanel;

public class OperatorGUI {

	private static boolean				hasOperatorJAR= false;

	private static final String			OPERATOR_CLASS_JAR= "fls-operator-gui.jar";

	private static final String			RASS_SERVER_LOGIN_CLASS_NAME= "it.renletec.f3xx.RassServerLogin";
	private static final String			F330_FACTORY_CALIBRATION_CLASS_NAME= "it.renletec.f330.FactoryCalibration";
	private static final String			F360_FACTORY_CALIBRATION_CLASS_NAME= "it.renletec.f360.FactoryCalibration";
	private static final String			F663_FACTORY_CALIBRATION_CLASS_NAME= "it.renletec.f663.FactoryCalibration";

	private static Class<?>				rassServerLoginClass= null;
	private static Class<?>				f330FactoryCalibration= null;
	private static Class<?>				f360FactoryCalibration= null;
	private static Class<?>				f663FactoryCalibration= null;
	
	static {
		hasOperatorJAR= initLocal();
		if ( !hasOperatorJAR) {
			hasOperatorJAR= initRemote();
		}
	}

	private static boolean initLocal() {
		try {
			rassServerLoginClass= Class.forName( RASS_SERVER_LOGIN_CLASS_NAME);
			f360FactoryCalibration= Class.forName( F360_FACTORY_CALIBRATION_CLASS_NAME);
			f330FactoryCalibration= Class.forName( F330_FACTORY_CALIBRATION_CLASS_NAME);
			f663FactoryCalibration= Class.forName( F663_FACTORY_CALIBRATION_CLASS_NAME);
			return true;
		}
		catch ( Exception e) {
			Logger.getInstance().info( "Unable to find RASS Operator classes");
		}
		return false;
	}

	private static boolean initRemote() {
		try {
			File f;
			// The code source path is URL-encoded (a space appears as %20), so it is decoded
			// before it is used as a file path.
			String path= URLDecoder.decode( OperatorGUI.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "utf-8" );
			f= new File( path);
			// Running from a jar such as /opt/app/lib/app.jar looks for
			// /opt/app/lib/fls-operator-gui.jar; running from a class directory looks inside that
			// directory.
			if ( f.isFile()) {
				f= new File( f.getParent() + File.separatorChar + OPERATOR_CLASS_JAR);
			}
			else {
				f= new File( f.getPath() + File.separatorChar + OPERATOR_CLASS_JAR);
			}
			if ( !f.exists()) { 
				return false; 
			}
			URL[] jarURL= new URL[] { f.toURI().toURL() };
			// Built from URLs only, this loader has the system class loader as its parent.
			URLClassLoader loader= new URLClassLoader( jarURL);
			// If any of the four lookups fails, the method returns false, although fields assigned
			// before the failure keep their classes.
			rassServerLoginClass= Class.forName( RASS_SERVER_LOGIN_CLASS_NAME, true, loader);
			f330FactoryCalibration= Class.forName( F330_FACTORY_CALIBRATION_CLASS_NAME, true, loader);
			f360FactoryCalibration= Class.forName( F360_FACTORY_CALIBRATION_CLASS_NAME, true, loader);
			f663FactoryCalibration= Class.forName( F663_FACTORY_CALIBRATION_CLASS_NAME, true, loader);
			return true;
		}
		catch ( Exception e) {
			Logger.getInstance().info( e);
			return false;
		}
	}

	public static boolean hasOperatorMode() {
		return hasOperatorJAR;
	}

	public static ServerLogin buildRassServerLogin( Frame frame) {
		if ( !hasOperatorMode()) { return null; }
		try {
			// getConstructor finds only a public constructor with exactly one Frame parameter; a
			// missing constructor, a constructor that throws, or a result that is not a
			// ServerLogin all end in the catch.
			Constructor<?> ctor= rassServerLoginClass.getConstructor( new Class<?>[] { Frame.class} );
			return ( ServerLogin) ctor.newInstance( new Object[] { frame} );
		}
		catch ( Exception e) {
			Logger.getInstance().error( e);
			// Clearing the flag makes every later build call return null at once.
			hasOperatorJAR= false;
		}
		return null;
	}

	public static JPanel buildF360FactoryCalibration( FlsDevice dev) {
		if ( !hasOperatorMode()) { return null; }
		try {
			// Same pattern as the login builder, with a public FlsDevice constructor and a JPanel
			// result.
			Constructor<?> ctor= f360FactoryCalibration.getConstructor( new Class<?>[] { FlsDevice.class} );
			return ( JPanel) ctor.newInstance( new Object[] { dev} );
		}
		catch ( Exception e) {
			Logger.getInstance().error( e);
			hasOperatorJAR= false;
		}
		return null;
	}

	public static JPanel buildF330FactoryCalibration( FlsDevice dev) {
		if ( !hasOperatorMode()) { return null; }
		try {
			Constructor<?> ctor= f330FactoryCalibration.getConstructor( new Class<?>[] { FlsDevice.class} );
			return ( JPanel) ctor.newInstance( new Object[] { dev} );
		}
		catch ( Exception e) {
			Logger.getInstance().error( e);
			hasOperatorJAR= false;
		}
		return null;
	}

	public static JPanel buildF663FactoryCalibration( FlsDevice dev) {
		if ( !hasOperatorMode()) { return null; }
		try {
			Constructor<?> ctor= f663FactoryCalibration.getConstructor( new Class<?>[] { FlsDevice.class} );
			return ( JPanel) ctor.newInstance( new Object[] { dev} );
		}
		catch ( Exception e) {
			Logger.getInstance().error( e);
			hasOperatorJAR= false;
		}
		return null;
	}

}
