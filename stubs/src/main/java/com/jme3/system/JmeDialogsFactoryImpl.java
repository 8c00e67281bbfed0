/*
 * Stand-in for jME's jme3-awt-dialogs module (not the real module, which no registry here serves):
 * the settings dialog that jME's desktop system looks up by this class name, and its error dialog.
 */
package com.jme3.system;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.net.URL;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 *  Shows the settings image, a resolution choice and Continue/Exit.  Enter
 *  continues.
 */
public class JmeDialogsFactoryImpl implements JmeDialogsFactory {

    private static final String[] RESOLUTIONS = { "1280 x 720", "1600 x 900", "1920 x 1080", "1024 x 768" };

    /**
     * loadFromRegistry is ignored, and only the resolution is offered from a fixed list. jME's own
     * settings dialog loads stored settings when the flag is true and lists the display's modes.
     */
    @Override
    public boolean showSettingsDialog( AppSettings settings, boolean loadFromRegistry ) {
        boolean[] result = new boolean[1];
        try {
            SwingUtilities.invokeAndWait(() -> result[0] = show(settings));
        } catch( Exception e ) {
            throw new RuntimeException("Error showing settings dialog", e);
        }
        return result[0];
    }

    private boolean show( AppSettings settings ) {
        JDialog dialog = new JDialog((java.awt.Frame)null, settings.getTitle(), true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        String image = settings.getSettingsDialogImage();
        URL url = image == null ? null : getClass().getResource(image.startsWith("/") ? image : "/" + image);
        if( url != null ) {
            dialog.add(new JLabel(new ImageIcon(url)), BorderLayout.NORTH);
        }
        JComboBox<String> resolution = new JComboBox<>(RESOLUTIONS);
        resolution.setSelectedItem(settings.getWidth() + " x " + settings.getHeight());
        boolean[] accepted = new boolean[1];
        JButton ok = new JButton("Continue");
        ok.addActionListener(e -> { accepted[0] = true; dialog.dispose(); });
        JButton cancel = new JButton("Exit");
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(new JLabel("Resolution:"));
        buttons.add(resolution);
        buttons.add(ok);
        buttons.add(cancel);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        if( accepted[0] && resolution.getSelectedItem() != null ) {
            String[] size = resolution.getSelectedItem().toString().split(" x ");
            settings.setResolution(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        }
        return accepted[0];
    }

    @Override
    public void showErrorDialog( String message ) {
        JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
