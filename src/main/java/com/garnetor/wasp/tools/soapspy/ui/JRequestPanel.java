/*
 * Builds an editable view of a captured SOAP request with a SOAPAction field, the envelope text, a
 * target URL field and a Resend button. setSOAPRequest fills all three fields from a SOAPRequest
 * and pretty-prints the envelope through the shared XMLFormatter at 80 columns. A document
 * listener on the URL field keeps the Resend action enabled only while that field holds text.
 * Pressing Resend copies the three fields and hands them to a ResendRequestTask on a new thread,
 * so sending does not block the Swing event thread.
 */
package com.garnetor.wasp.tools.soapspy.ui;

import com.garnetor.wasp.tools.soapspy.SOAPRequest;
import com.garnetor.wasp.tools.soapspy.XMLFormatter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JRequestPanel extends JPanel
{
   private JTextArea requestPane = null;
   private JTextField soapActionTextField = null;
   private JButton sendRequestButton = null;
   private SendRequestAction sendRequestAction = null;
   private JTextField serverURLTextField = null;
   
   public JRequestPanel()
   {
      setLayout(new GridBagLayout());
         
      // One constraints object is mutated between adds; GridBagLayout keeps its own copy per
      // component, so each change affects only later components.
      GridBagConstraints c = new GridBagConstraints();
      c.fill=GridBagConstraints.HORIZONTAL;
      c.weightx = 0.0;
      c.weighty = 0.0;
      this.add(new JLabel("SOAPAction"),c);

      this.soapActionTextField = new JTextField();

      c.weightx = 1.0;
      // REMAINDER ends the first row after the SOAPAction field, so the text area starts a new
      // row.
      c.gridwidth = GridBagConstraints.REMAINDER;
      this.add(soapActionTextField,c);
      
      // The scroll pane keeps the REMAINDER width and gets both weights set to 1, so it takes all
      // the extra space on resize.
      c.weighty = 1.0;
      c.fill=GridBagConstraints.BOTH;
      this.requestPane = new JTextArea();
      this.add(new JScrollPane(this.requestPane),c);
      
      // In the bottom row the label and button have zero weight and keep their preferred width;
      // only the URL field stretches.
      c.weightx = 0.0;
      c.weighty = 0.0;
      c.gridwidth=3;
      JLabel targetURLLabel = new JLabel("Target URL");
      this.add(targetURLLabel,c);
      
      this.serverURLTextField = new JTextField();
      // The listener uses sendRequestAction, which is assigned below; the constructor sets no URL
      // text in between, so no event reaches it first.
      this.serverURLTextField.getDocument().addDocumentListener(new ServerURLDocumentListener());
      c.weightx = 1.0;
      c.fill=GridBagConstraints.HORIZONTAL;
      this.add(this.serverURLTextField,c);
      

      c.weightx = 0.0;
      this.sendRequestButton = new JButton("Resend");
      this.sendRequestAction = new SendRequestAction(this);  
      // Starts disabled because the URL field starts empty.
      this.sendRequestAction.setEnabled(false);
      sendRequestButton.setAction(this.sendRequestAction);
      this.add(sendRequestButton,c);

   }
   
   /**
    * The formatter instance is shared, so the line width is set again on every call.
    */
   private String formateSOAPRequest(String in)
   {
      XMLFormatter xmlFormatter = XMLFormatter.getInstance();
      xmlFormatter.setLineWidth(80);
      
      return xmlFormatter.serialize(in);
   }
   
   public void setSOAPRequest(SOAPRequest soapRequest)
   {
      this.soapActionTextField.setText(soapRequest.getSOAPAction());
      this.requestPane.setText(this.formateSOAPRequest(soapRequest.getEnvelope()));
      // Setting the URL fires the document listener, which enables Resend only when the URL is not
      // empty.
      this.serverURLTextField.setText(soapRequest.getCallURL());
   }
   
   class ServerURLDocumentListener implements DocumentListener
   {
      /**
       * All three handlers apply one rule: "" disables Resend, and any other text (a single space
       * included) enables it.
       */
      public void changedUpdate(DocumentEvent ev) 
      {
         sendRequestAction.setEnabled(!"".equals(serverURLTextField.getText()));
      }

      public void insertUpdate(DocumentEvent ev) 
      {
         sendRequestAction.setEnabled(!"".equals(serverURLTextField.getText()));
      }

      public void removeUpdate(DocumentEvent ev) 
      {
         sendRequestAction.setEnabled(!"".equals(serverURLTextField.getText()));
      }
   }
   
   /**
    * Static, so it keeps an explicit panel reference and reads the panel's private fields
    * directly.
    */
   static class SendRequestAction extends AbstractAction
   {
      private final JRequestPanel requestPanel;
      
      public SendRequestAction(JRequestPanel requestPanel)
      {
         super("Resend");
         this.requestPanel = requestPanel;
      }
      
      public void actionPerformed(ActionEvent ev) 
      {
         // The texts are read here on the event thread, so the worker thread never touches the
         // Swing components.
         final String soapAction = this.requestPanel.soapActionTextField.getText();
         final String address = this.requestPanel.serverURLTextField.getText();
         final String requestString = this.requestPanel.requestPane.getText();
         
         Thread t = new Thread(new ResendRequestTask(this, requestString, address, soapAction));
         t.start();
         
      }
      
   }
}
