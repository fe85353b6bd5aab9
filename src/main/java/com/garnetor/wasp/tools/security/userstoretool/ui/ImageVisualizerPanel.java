/*
 * Shows an ImageProperty as an icon centred in a label, with buttons to load an image from a file
 * and to save the current image bytes to a file. The load and save actions are static nested
 * classes holding the panel and reaching its chooser and imageProperty fields directly. Loading
 * reads the whole file into a byte array, wraps it in a new ImageProperty, calls setValue and then
 * setValueChanged(true), which fires PROP_VALUE_CHANGED. Saving writes the stored bytes unchanged
 * to the chosen file, and I/O errors in either direction are shown in error dialogs.
 */
package com.garnetor.wasp.tools.security.userstoretool.ui;

import com.garnetor.security.pstore.ext.ImageProperty;
import com.garnetor.wasp.tools.security.userstoretool.IVisualizerComponent;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * 
 * <code>ImageVisualizerPanel</code> is responsible to display 
 * <code>ImageProperty</code>.
 */
public class ImageVisualizerPanel extends JPanel 
    implements IVisualizerComponent {
    
    private JLabel titleLabel;
    private JLabel imageViewerLabel;
    private JFileChooser fileChooser;
    /**
     * Null until setValue is first called.
     */
    private ImageProperty imageProperty;
    /**
     * Starts false and becomes true after a successful load; setValue alone does not change it.
     */
    private boolean valueChanged = false;
    
    /**
     * Creates a new ImageVisualizerPanel object.
     */
    public ImageVisualizerPanel() {
        initComps();
    }
    
    private void initComps() {
        this.setLayout(new BorderLayout());
        
        titleLabel = new JLabel("Image Property Details");
        add(titleLabel, BorderLayout.NORTH);
        
        imageViewerLabel = new JLabel();
        imageViewerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imageViewerLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        add(imageViewerLabel, BorderLayout.CENTER);
        
        JPanel controlPanel = new JPanel();
        controlPanel.add(new JButton(new LoadImage(this)));
        controlPanel.add(new JButton(new SaveImage(this)));
        add(controlPanel, BorderLayout.SOUTH);
        
        // One chooser is shared by both actions and keeps its state, such as the current
        // directory, between dialogs.
        fileChooser = new JFileChooser();
    }
    
    /**
     * Sets the value of this IVisualizerComponent
     * @param value the new value that <code>IVisualizerComponent</code> needs
     *        to display
     */
    
    public void setValue(Object value)  {
        // The value must be a non-null ImageProperty: the cast rejects other types and getImage is
        // then called on it.
        imageProperty = (ImageProperty)value;
        
        // A new icon is decoded from the property's bytes on every call, replacing whatever the
        // label showed before.
        ImageIcon image = new ImageIcon(imageProperty.getImage());
        imageViewerLabel.setIcon(image);
    }

    /**
     * Gets the value of this IVisualizerComponent
     * @return the value of the <code>IVisualizerComponent</code>
     */
    public Object getValue() {
        // Returns the property last passed to setValue, or null if none was set.
        return imageProperty;
    }
    
    /**
     * Returns whether this <code>IVisualizerComponent</code> has been changed
     *         by user or not. If it returns 
     *         <code>true</code> your need to save changes
     * @return whether this <code>IVisualizerComponent</code> has been changed
     */
    
    public boolean isValueChanged() {
        return valueChanged;
    }
    
    /**
     * Sets indicator whether this <code>IVisualizerComponent</code> has been 
     * changed by user or not or <code>IVisualizerComponent</code> should 
     * automatically fires property change for this property.
     * @param valueChanged whether this <code>IVisualizerComponent</code> has 
     *        been changed by user or not.
     */
    
    public void setValueChanged(boolean valueChanged) {
        boolean oldValue = this.valueChanged;
        this.valueChanged = valueChanged;
        // No event is sent when the flag already has the requested value, because
        // Component.firePropertyChange skips equal booleans.
        firePropertyChange("PROP_VALUE_CHANGED",oldValue,valueChanged);
    }
    
    // Inner class
    static class LoadImage extends AbstractAction {
        private final ImageVisualizerPanel panel;
        
        public LoadImage(ImageVisualizerPanel panel) {
            super("Load Image");
            this.panel = panel;
        }
        private byte[] loadImageBytes(File file) throws IOException {
            // The buffer is sized from the file's length, so a 2048-byte file gives a 2048-element
            // array.
            byte[] data = new byte[(int)file.length()];
            FileInputStream in = new FileInputStream(file);
            in.read(data);
            in.close();
            return data;
        }
        
        public void actionPerformed(ActionEvent ev) {
            int ret = panel.fileChooser.showOpenDialog(panel);
            if (ret == JFileChooser.APPROVE_OPTION) {
                File imageFile = panel.fileChooser.getSelectedFile();
                try {
                    // If reading throws, neither setValue nor setValueChanged runs and the panel
                    // keeps its current image.
                    panel.setValue(new ImageProperty(loadImageBytes(imageFile)));
                    panel.setValueChanged(true);
                }
                catch (IOException e) {
                    JOptionPane.showMessageDialog(panel, 
                            "Can't load image. " + e.toString(),
                            "Load Image", 
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
    
    static class SaveImage extends AbstractAction {
        private final ImageVisualizerPanel panel;
        
        public SaveImage(ImageVisualizerPanel panel) {
            super("Save Image");
            this.panel = panel;
        }

        /**
         * Creates the file or overwrites it, writing the bytes exactly as given with no
         * re-encoding.
         */
        public void saveImageBytes(File file,byte[] imageData)  throws IOException{
            FileOutputStream out = new FileOutputStream(file);
            out.write(imageData);
            out.close();
        }

        public void actionPerformed(ActionEvent ev) {
            int ret = panel.fileChooser.showSaveDialog(panel);
            if (ret == JFileChooser.APPROVE_OPTION) {
                File imageFile = panel.fileChooser.getSelectedFile();
                try {
                    // Saves the bytes of the property currently held; the changed flag is left as
                    // it was.
                    saveImageBytes(imageFile,panel.imageProperty.getImage());
                }
                catch (IOException e) {
                    JOptionPane.showMessageDialog(panel, 
                            "Can't save image. " + e.toString(),
                            "Save Image", 
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
}
