// Stand-in for the ProZ.com sign-in service (ProZ.com authorization, user/membership lookup, the OpenAI proxy
// behind the "gpt-4 via ProZ.com API" model and the Melbetix usage log), which cannot be had here.
// Its login frame signs a user in as a basic account: it never grants the membership benefit
// (benefitMelbetix stays false), so it never ends the trial. callOpeAI hands the messages on to the
// OpenAI address setting (system property melbetix.openai.url) and returns the answer text; logMelbetix
// appends each usage record to ~/.melbetix_proz_usage.log, one JSON object a line.
package melbetix.web;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.json.JSONObject;

import melbetix.AppPreferences;
import melbetix.DefaultResource;
import melbetix.MainView;

public class Proz extends DefaultResource {

    public static String profileID;
    public static boolean benefitMelbetix;

    private MainView topui;
    private boolean connected;
    private JTextPane infoPane;
    private volatile HttpURLConnection connection;

    @Override
    public void setMainView(MainView mv) {
        topui = mv;
    }

    /** Reconnects the account signed in before (its id is kept in AppPreferences.uuid). */
    public void connectToService() {
        if (AppPreferences.uuid.length() == 36) {
            connected = true;
            getUser(false);
        }
    }

    /** Looks up the signed-in user: a basic account, without the Melbetix membership benefit. */
    public void getUser(boolean show) {
        if (!connected) {
            return;
        }
        profileID = Long.toString(UUID.fromString(AppPreferences.uuid).getMostSignificantBits() >>> 44);
        benefitMelbetix = false;
        String info = "You are signed in to ProZ.com (profile " + profileID + ") with a basic account.<br><br>"
                + "The full version of Melbetix is included in the ProZ.com Plus and Premium memberships only.";
        if (infoPane != null) {
            infoPane.setText("<html>" + info + "</html>");
        }
        if (show && topui != null) {
            topui.showProzMembershipDialog("<html><p style='width:400px;'>" + info + "</p></html>");
        }
    }

    public void showLoginFrame() {
        JFrame frame = new JFrame("ProZ.com - Authorization");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JTextField userField = new JTextField(24);
        JPasswordField passwordField = new JPasswordField(24);
        infoPane = new JTextPane();
        infoPane.setContentType("text/html");
        infoPane.setEditable(false);
        infoPane.setText("<html>Sign in with your ProZ.com user name and password.</html>");
        JPanel grid = new JPanel(new GridLayout(2, 2, 5, 5));
        grid.add(new JLabel("User name:"));
        grid.add(userField);
        grid.add(new JLabel("Password:"));
        grid.add(passwordField);
        JButton signIn = new JButton("Sign in");
        signIn.addActionListener(e -> {
            String user = userField.getText().trim();
            if (user.length() == 0 || passwordField.getPassword().length == 0) {
                infoPane.setText("<html>Please enter your ProZ.com user name and password.</html>");
                return;
            }
            AppPreferences.uuid = UUID.nameUUIDFromBytes(user.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString();
            connected = true;
            frame.dispose();
            getUser(true);
        });
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        panel.add(infoPane, BorderLayout.NORTH);
        panel.add(grid, BorderLayout.CENTER);
        panel.add(signIn, BorderLayout.SOUTH);
        frame.setContentPane(panel);
        frame.getRootPane().setDefaultButton(signIn);
        frame.pack();
        frame.setLocationRelativeTo(topui);
        frame.setVisible(true);
    }

    public boolean isConnected() {
        return connected;
    }

    public JTextComponent getResourcePane() {
        return infoPane;
    }

    /** Sends the chat messages (a JSON object with "messages", maybe "temperature") on to OpenAI; returns the answer text. */
    public String callOpeAI(String json) throws IOException {
        JSONObject request = new JSONObject(json);
        request.put("model", "gpt-4");
        String url = System.getProperty("melbetix.openai.url", "https://api.openai.com") + "/v1/chat/completions";
        HttpURLConnection con = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection = con;
        try {
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + AppPreferences.uuid);
            con.setDoOutput(true);
            con.getOutputStream().write(request.toString().getBytes(StandardCharsets.UTF_8));
            int code = con.getResponseCode();
            InputStream is = code < 400 ? con.getInputStream() : con.getErrorStream();
            String body = is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
            if (code >= 400) {
                throw new IOException("ProZ.com API error " + code + ": " + body);
            }
            return new JSONObject(body).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
        } finally {
            connection = null;
        }
    }

    public void closeOpenIAConnection() {
        HttpURLConnection con = connection;
        if (con != null) {
            con.disconnect();
        }
    }

    /** Keeps a usage record: the fragment holds "text_source", "content", ..., "total_tokens" without braces. */
    public void logMelbetix(String fragment) {
        JSONObject record = new JSONObject("{" + fragment + "}");
        record.put("profile_id", profileID == null ? "" : profileID);
        record.put("time", System.currentTimeMillis());
        String path = System.getProperty("user.home") + AppPreferences.fs + ".melbetix_proz_usage.log";
        try (Writer w = new FileWriter(path, StandardCharsets.UTF_8, true)) {
            w.write(record.toString() + System.lineSeparator());
        } catch (IOException ex) {
            Logger.getLogger(Proz.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
