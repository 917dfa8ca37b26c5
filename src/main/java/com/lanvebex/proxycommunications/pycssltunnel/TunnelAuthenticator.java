/*
 * Asks the user for a name and password in a Swing window and stores them as the Base64 of
 * "name:password", either as the proxy setting or in the socket factory's per-host store.
 * handleBasicAuth builds an AuthFrame with this object as listener for its fields and buttons,
 * gives it one end of a pipe, shows it, and then blocks reading one line from the other end.
 * actionPerformed runs on the Swing event thread. It writes that line and closes the writer on OK
 * or on Enter in the password field, and closes it empty on Cancel. The window listener also
 * closes it when the window is closed, so the closed pipe releases the blocked reader.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * <p>
 * Handle proxy/server authentication. Displays a popup to get user credentials. 
 * The credentials typed in <code>AuthFrame</code> (GUI) are passed back to the
 * calling thread through a pipe. <br>
 * </p>
 */

public class TunnelAuthenticator implements ActionListener { 
    /**
     * Action commands set on the two fields and two buttons. actionPerformed tells events apart by
     * comparing against these, and any command matching none of them is handled like Cancel.
     */
    private final static String textFieldString = "User Name";
    private final static String passwordFieldString = "Password";
    private final static String okString = "OK";
    private final static String cancelString = "Cancel";
    
    /**
     * Built by handleBasicAuth. actionPerformed and the window listener read its writer and
     * fields, so they only work after that call has created it.
     */
    AuthFrame fframe;
    /**
     * Holds the Base64 of "name:password" and starts empty. It is not reassigned when the read
     * fails, so a cancelled prompt leaves any earlier value in place.
     */
    private String authorization = "";
    /**
     * 407 sends the result to the proxy setting; any other value sends it to the per-host store.
     */
    private int authCode = 0;
    
    public TunnelAuthenticator(int type) {
		authCode = type;
    };

    /**
     * displays a popup asking for a user/password
     */
    public void handleBasicAuth(String hostname, int port, String realm) {
        
        // Create streams to communicate with AuthFrame (GUI, action done ByActionlistener())
        PipedOutputStream pos = new PipedOutputStream();
        PipedInputStream pis=null;
        
        try {
            // Connecting the input end to pos means that whatever the frame's writer sends on pos
            // is what br reads below.
            pis = new PipedInputStream(pos);
        } catch(Exception e) { ; }

        fframe = new AuthFrame(this, this, pos, hostname,port,realm);
        
        fframe.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
		try {
                    // Closing the writer also closes pos, so the blocked readLine sees end of
                    // stream instead of waiting.
                    fframe.bw.flush();
                    fframe.bw.close();
		} catch(IOException ioex) {
		}
		fframe.dispose();
            }
        });

        // pack sizes the frame first. Before it, getSize is zero and the centering below would put
        // the frame's corner, not its middle, at the screen centre.
        fframe.pack();

        //Locate the middle of the screen
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        fframe.setLocation(screenSize.width/2 - fframe.getSize().width/2,
        screenSize.height/2 - fframe.getSize().height/2);
    
        fframe.setVisible(true); // display popup

        // readLine blocks until the event thread writes a line or closes the pipe, so this must
        // not run on the Swing event thread, which would then never deliver the click. On Cancel
        // or window close readLine returns null, getBytes throws, and the catch leaves
        // authorization unchanged. For user "u" and password "p" the line is "u:p", which encodes
        // to "dTpw".
        try {
            // Wait for the Basic authentication data reception
            BufferedReader br = new BufferedReader(new InputStreamReader(pis));
            authorization = TunnelBase64.encode(br.readLine().getBytes());
            pis.close();
            pos.close();
        } catch(Exception e){;}

        // A null or empty result stores nothing.
        if (authorization != null && authorization.length() > 0) {
            // 407: Proxy Authentication Required
            if (authCode == 407)
                TunnelConfig.set("proxyAuthorization", authorization);
            else TunnelSocketFactory.setAuthFor(hostname, realm, authorization);
        }
    }

    /**
     * Window showing the host, realm, two input fields and two buttons. All inputs report to
     * authIn, and bw wraps the pipe end that actionPerformed writes to.
     */
    static class AuthFrame extends JFrame {
       
		private static final long serialVersionUID = 1648747851481499078L;
		private JTextField textField;
        private JPasswordField passwordField;
        BufferedWriter bw;
        private final TunnelAuthenticator owner;
        
        public AuthFrame(TunnelAuthenticator owner, TunnelAuthenticator authIn, OutputStream pos, String hostname, int port, String realm) {
            super("Enter Network Password");
            
            this.owner = owner;
            // OutputStreamWriter uses the platform default charset, matching the InputStreamReader
            // on the reading side.
            bw = new BufferedWriter(new OutputStreamWriter(pos));
            
            // Label to compose the login host display
            JLabel l1 = new JLabel("Authentication required for " + hostname + ":" + port);
            JPanel p1 = new JPanel();
            p1.add(l1);
            
            // Label to compose the realm host display
            JLabel l2 = new JLabel("Realm " + realm);
            JPanel p2 = new JPanel();
            p2.add(l2);
            
            // textFields and labels are parallel arrays: entry i of each forms one row, with the
            // user name first.
            JTextField[] textFields = new JTextField[2];
            textField = new JTextField(10);
            textField.setActionCommand(textFieldString);
            textField.addActionListener(authIn);
            textFields[0] = textField;

            passwordField = new JPasswordField(10);
            passwordField.setActionCommand(passwordFieldString);
            passwordField.addActionListener(authIn);
            textFields[1] = passwordField;

            // Create labels
            JLabel[] labels = new JLabel[2];
            JLabel textFieldLabel = new JLabel("User Name: ");
            textFieldLabel.setLabelFor(textField);
            labels[0] = textFieldLabel;
            JLabel passwordFieldLabel = new JLabel("Password: ");
            passwordFieldLabel.setLabelFor(passwordField);
            labels[1] = passwordFieldLabel;
            
            //Layout the labels and text fields in a panel.
            JPanel fieldsPane = new JPanel();
            GridBagLayout gridBag = new GridBagLayout();
            fieldsPane.setLayout(gridBag);
            addLabelTextRows(labels, textFields, gridBag, fieldsPane);
            fieldsPane.setBorder(
                BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder("Please type your user name and password"),
                    BorderFactory.createEmptyBorder(5,5,5,5)
                )
            );

            //Put OK and Cancel buttons in a panel
            JButton okButton = new JButton(TunnelAuthenticator.okString);
            okButton.setActionCommand(TunnelAuthenticator.okString);
            okButton.addActionListener(authIn);
            JButton cancelButton = new JButton(TunnelAuthenticator.cancelString);
            cancelButton.setActionCommand(TunnelAuthenticator.cancelString);
            cancelButton.addActionListener(authIn);
            JPanel buttonPane = new JPanel();
            buttonPane.add(Box.createHorizontalGlue());
            buttonPane.add(okButton);
            buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
            buttonPane.add(cancelButton);
      
            JPanel outerPane = new JPanel();
            outerPane.setLayout(new BoxLayout(outerPane, BoxLayout.Y_AXIS));
            outerPane.add(p1); 
            outerPane.add(p2); 
            outerPane.add(fieldsPane);
            outerPane.add(buttonPane);

            setContentPane(outerPane); //Add content pane to its window
        }
       
        /*
         * Add pairs of components (labels and text fields) to the specified
         * layout and set their constraints appropriately.
         */
        private void addLabelTextRows(JLabel[] labels, JTextField[] textFields, GridBagLayout gridBag, Container container) {
            // One constraints object is reused for every component. Each label gets RELATIVE width
            // so it sits next to last in its row, and each field gets REMAINDER so it ends the
            // row, giving one label-field row per index. Labels keep weight 0 and their natural
            // size, while fields take all extra width. labels.length drives the loop, so
            // textFields must be at least as long.
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.EAST;
            int numLabels = labels.length;
            
            for (int i = 0; i < numLabels; i++) {
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		gridBag.setConstraints(labels[i], c);
		container.add(labels[i]);

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		gridBag.setConstraints(textFields[i], c);
		container.add(textFields[i]);
            }
        }
    }
    
    /**
     * Behaviour of the authentication dialog
     */
    public void actionPerformed(ActionEvent ev) {
        // Enter in the user field only moves focus, while Enter in the password field submits just
        // like OK. Submitting writes "name:password\n" and flushes so the reader sees the line. It
        // then closes the writer to end the stream and disposes the window.
        if(ev.getActionCommand().equals(textFieldString))
            fframe.passwordField.requestFocus();
        else if(ev.getActionCommand().equals(passwordFieldString)) {
            try {
		fframe.bw.write(fframe.textField.getText() + ":" + 
			new String(fframe.passwordField.getPassword()) + "\n");
		fframe.bw.flush();
		fframe.bw.close();
		fframe.dispose();
            } catch(IOException ioex) {}
        } else if(ev.getActionCommand().equals(okString)) {
            try {
		fframe.bw.write(fframe.textField.getText() + ":" + 
			new String(fframe.passwordField.getPassword()) + "\n");
		fframe.bw.flush();
		fframe.bw.close();
		fframe.dispose();
            } catch(IOException ioex) {}
        } else {
            // Cancel, and any command not matched above, closes the writer without writing, so the
            // reader gets end of stream and no credentials.
            try {
            	fframe.bw.close();
            } catch(IOException ioex) {}
            fframe.dispose();
        }
    }
}
