/*
 * A Swing session view with a fixed-width device tree on the left and, on the right, the content
 * panel of whichever tree node is selected. It listens to the FlsDriver singleton: comm up/down
 * enables or disables the tree, device arrival and removal add or drop a device subtree under the
 * root, and configuration changes refresh that device's nodes. Tree work from these driver
 * callbacks is handed to ControlUtilities.safeInvokeAndWait. Listeners are registered in init and
 * released in dispose, which also tears down every device subtree.
 */
package it.renletec.f3xx;

import it.renletec.connector.CommListener;
import it.renletec.connector.DevListener;
import it.renletec.connector.DeviceConfigListener;
import it.renletec.f3xx.components.ControlUtilities;
import it.renletec.f3xx.components.Help;
import it.renletec.f3xx.components.TitlePanel;
import it.renletec.f3xx.panels.DataPanel;
import it.renletec.fls.FlsDevice;
import it.renletec.fls.FlsDeviceConfig;
import it.renletec.fls.FlsDriver;
import it.renletec.fls.rass.RassSession;
import it.renletec.log.Logger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class SessionPanel extends AbstractSessionPanel implements CommListener, DevListener<FlsDevice>,
		DeviceConfigListener<FlsDevice>, TreeSelectionListener {
	private static final long serialVersionUID = -1220424477913011191L;
	private DevTreeNode root;
	private DefaultTreeModel treeModel;
	private JTree devTree;
	private JPanel cPanel;
	private TitlePanel titlePanel;
	/**
	 * Guards newDevice against duplicate notifications for the same device (by equals); every
	 * access is synchronized on the list itself.
	 */
	private ArrayList<FlsDevice> knownDevices = new ArrayList<>();

	public SessionPanel() {
		super();
	}

	public SessionPanel(RassSession session) {
		super(session);
	}

	@Override
	protected void init() {
		UIDefaults uiDefaults = UIManager.getDefaults();
		FlsDriver comm = FlsDriver.getInstance();
		// The device listener is only registered at the end of init, after root, treeModel and
		// devTree exist, because newDevice uses all three.
		comm.registerCommListener(this);

		super.setEnabled(false);

		MainPanel mp = new MainPanel();
		// The root has no device, shows MainPanel as its content and gets its label from the
		// "MainPanel.Name" resource key.
		root = new DevTreeNode("MainPanel.Name", null, mp, "MainPanel.html");

		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 0 is 230 px for the tree; column 1 is at least 300 px and takes all extra width
		// (weight 1.0); the single row takes all the height. The trailing 0 and Double.MIN_VALUE
		// entries are the usual GridBagLayout filler.
		gridBagLayout.columnWidths = new int[] { 230, 300, 0 };
		gridBagLayout.rowHeights = new int[] { 50, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 1.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);

		treeModel = new DefaultTreeModel(root);

		cPanel = new JPanel();
		GridBagConstraints gbc_cPanel = new GridBagConstraints();
		gbc_cPanel.fill = GridBagConstraints.BOTH;
		gbc_cPanel.gridx = 1;
		gbc_cPanel.gridy = 0;
		add(cPanel, gbc_cPanel);
		cPanel.setLayout(new BorderLayout(0, 0));

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		// Min and max width of 230 match column 0, so the tree side never grows or shrinks
		// horizontally.
		panel.setMinimumSize(new Dimension(230, 0));
		panel.setMaximumSize(new Dimension(230, Integer.MAX_VALUE));
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.insets = new Insets(0, 0, 0, 5);
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 0;
		add(panel, gbc_panel);
		BorderLayout bl_panel = new BorderLayout();
		bl_panel.setVgap(2);
		panel.setLayout(bl_panel);

		titlePanel = new TitlePanel();
		panel.add(titlePanel, BorderLayout.NORTH);
		titlePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		devTree = new JTree(treeModel);
		panel.add(devTree, BorderLayout.CENTER);
		devTree.setBorder((Border) uiDefaults.get("F3xx.content_border"));

		devTree.setCellRenderer(new FlsTreeCellRenderer());
		devTree.addTreeSelectionListener(this);
		// The selection listener is added first, so this selection runs valueChanged and puts
		// MainPanel into cPanel.
		devTree.setSelectionPath(new TreePath(root));
		devTree.setEnabled(true);
		devTree.expandPath(new TreePath(root.getPath()));
		devTree.setLargeModel(true);
		devTree.setBackground(getBackground());
		// Needs titlePanel, root, treeModel and devTree already built.
		updateLocale();
		Messages.registerLocaleChanged(this);
		comm.registerDevListener(this);
	}

	@Override
	public void getHelpForNode() {
		TreeNode node = (TreeNode) devTree.getLastSelectedPathComponent();
		if (node != null)
			Help.requestHelp(this, node.getHelpResource());
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		TreeNode node = (TreeNode) devTree.getLastSelectedPathComponent();
		// Disabled nodes cannot be selected: the previous selection is restored, which runs
		// valueChanged again with the old node.
		if (node != null && !node.isEnabled()) {
			rollbackSelection(e);
			return;
		}
		if (cPanel != null) {
			// The panel being shown is whatever sits in the CENTER slot of cPanel.
			Component cur = ((BorderLayout) cPanel.getLayout()).getLayoutComponent(BorderLayout.CENTER);
			if (cur != null) {
				// Leaving a data panel of a live device requires its data to pass the check
				if (cur instanceof DataPanel) {
					FlsDevice dev = ((DataPanel) cur).getDevice();
					if (dev != null && dev.isAlive()) {
						// The check runs only when the selection moves to a different panel or is
						// cleared; if checkData fails, the selection reverts and the current panel
						// stays.
						if (node == null || cur != node.getPanel()) {
							if (!((DataPanel) cur).checkData()) {
								rollbackSelection(e);
								return;
							}
						}
					}
				}
				// Removed even when the new node has the same panel; it is added back just below.
				cPanel.remove(cur);
			}
			if (node != null && node.getPanel() != null) {
				cPanel.add(node.getPanel(), BorderLayout.CENTER);
				node.getPanel().revalidate();
			}
			cPanel.repaint();

			if (isHelpUpdate())
				getHelpForNode();
		}
	}

	private void rollbackSelection(TreeSelectionEvent e) {
		devTree.setSelectionPath(e.getOldLeadSelectionPath());
	}

	/**
	 * Starts the device config, builds and appends its subtree as the last child of root, then
	 * listens for config changes and queues cfg.update on the event thread.
	 */
	@Override
	public void newDevice(Object sender, FlsDevice dev) {
		final FlsDevice d = dev;
		synchronized (knownDevices) {
			if (knownDevices.contains(dev)) {
				Logger.getInstance().debug("Already known device " + dev.getDeviceId());
				return;
			}
			knownDevices.add(dev);
		}
		final FlsDeviceConfig<?, ?> cfg = (FlsDeviceConfig<?, ?>) dev.getConfig();
		cfg.start();
		try {
			ControlUtilities.safeInvokeAndWait(new Runnable() {
				@Override
				public void run() {
					DevTreeNode node = FlsDevFactory.buildTree(d, treeModel);
					treeModel.insertNodeInto(node, root, root.getChildCount());
					devTree.expandPath(new TreePath(root.getPath()));
					FlsDevFactory.updateNodes(d);
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			// A failed tree build is only logged; the config listener is still registered below.
			Logger.getInstance().error(e);
		}
		((FlsDeviceConfig<?, ?>) dev.getConfig()).registerConfigChanged(this);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				cfg.update();
			}
		});
	}

	/**
	 * Stops config events for the device before disposing it and detaching its subtree; if nothing
	 * remains selected afterwards, the root is selected so the content area is not left empty.
	 */
	@Override
	public void deviceRemoved(Object sender, FlsDevice dev) {
		final FlsDevice d = dev;
		synchronized (knownDevices) {
			knownDevices.remove(dev);
		}
		((FlsDeviceConfig<?, ?>) dev.getConfig()).unregisterConfigChanged(this);
		try {
			ControlUtilities.safeInvokeAndWait(new Runnable() {
				@Override
				public void run() {
					d.dispose();
					DevTreeNode node = FlsDevFactory.disposeDeviceTreeFromParent(root, d);
					if (node != null)
						treeModel.removeNodeFromParent(node);
					if (devTree.getSelectionPath() == null)
						devTree.setSelectionPath(new TreePath(root.getPath()));
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			Logger.getInstance().error(e);
		}
	}

	/**
	 * Communication failure has no effect on this panel.
	 */
	@Override
	public void commFailed(Object sender) {

	}

	@Override
	public void commUp(Object sender) {
		try {
			ControlUtilities.safeInvokeAndWait(new Runnable() {
				@Override
				public void run() {
					// Re-enables user interaction with the tree once communication is up; commDown
					// disables it.
					devTree.setEnabled(true);
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			Logger.getInstance().error(e);
		}
	}

	@Override
	public void commDown(Object sender) {
		try {
			ControlUtilities.safeInvokeAndWait(new Runnable() {
				@Override
				public void run() {
					devTree.setEnabled(false);
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			Logger.getInstance().error(e);
		}
	}

	/**
	 * Disabled nodes are drawn disabled and never highlighted, because the selection flag passed
	 * on is sel && en.
	 */
	public class FlsTreeCellRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = -6680644255395494358L;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			TreeNode node = (TreeNode) value;
			boolean en = node.isEnabled();
			Component res = super.getTreeCellRendererComponent(tree, value, sel && en, expanded, leaf, row, hasFocus);
			res.setEnabled(en);
			return res;
		}
	}

	@Override
	public void configurationChanged(Object sender, FlsDevice dev) {
		try {
			ControlUtilities.safeInvokeAndWait(new Runnable() {
				@Override
				public void run() {
					// Looks up the device's node by device id and expands it before refreshing the
					// device's nodes.
					DevTreeNode node = FlsDevFactory.findDevice(root, dev.getDeviceId());
					if (node != null)
						devTree.expandPath(new TreePath(node.getPath()));
					FlsDevFactory.updateNodes(dev);
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			Logger.getInstance().error(e);
		}
	}

	@Override
	public void updateLocale() {
		// reload() rebuilds the tree display, so the selection is saved first and restored
		// afterwards.
		TreePath path = devTree.getSelectionPath();
		titlePanel.setText(Messages.getString("SessionPanel.Title"));
		// setName unbinds the root from its resource key, so the root does not relabel itself on
		// locale change; this method relabels it instead.
		root.setName(Messages.getString("MainPanel.Name"));
		treeModel.reload();
		devTree.setSelectionPath(path);
	}

	@Override
	public void dispose() {
		FlsDriver comm = FlsDriver.getInstance();
		comm.unregisterDevListener(this);
		comm.unregisterCommListener(this);
		Messages.unregisterLocaleChanged(this);
		for (FlsDevice dev : comm.getDevices())
			((FlsDeviceConfig<?, ?>) dev.getConfig()).unregisterConfigChanged(this);
		while (root.getChildCount() > 0) {
			DevTreeNode node = (DevTreeNode) root.getChildAt(0);
			FlsDevFactory.disposeDeviceTree(node);
			treeModel.removeNodeFromParent(node);
		}
	}
}
