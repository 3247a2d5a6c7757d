/*
 * Builds the Assistant menu for the main window and routes each item to the ChatGPT service held
 * by the resource view. Every menu action first runs its guards: an API key or an active license,
 * a chat model other than the via-API one and, for five of the seven items, a ready chat resource.
 * Only then does it call a private helper. createAssistant, deleteAssistant and deleteFile run
 * entirely on the Swing thread. uploadFile and processImageFile open a JavaFX FileChooser on the
 * JavaFX thread, then hand the chosen file back to the Swing thread for the size check and the
 * service call. All helpers share the main window, its always-on-top setting and static
 * AppPreferences state.
 */
package melbetix.ai.chatgpt;

import java.io.File;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import melbetix.AppPreferences;
import melbetix.KeyPreferences;
import melbetix.MainView;
import melbetix.Project;
import melbetix.ai.AIService;
import melbetix.web.Proz;

@SuppressWarnings("serial")

public class AssistantView {
	
	/**
	 * Main window: it owns the dialogs and supplies the resource view, the editor pane and the
	 * session project used by the helpers.
	 */
	private MainView topui;
	private JMenu assistantMenu;
	/**
	 * Kept as a field and public, unlike the other items; its accelerator comes from the k3 key
	 * preference.
	 */
	public JMenuItem examineImageMenu;

	/**
	 * Byte limits compared with File.length(). 512 * 1024 * 1024 is evaluated in int arithmetic as
	 * 536870912, which still fits in an int before widening to long.
	 */
	private final long MAX_FILE_SIZE = 512 * 1024 * 1024;			// 512 MB
	/**
	 * Applies to resource uploads when a license is active; the test is strictly greater-than, so
	 * a file of exactly this many bytes is accepted.
	 */
	private final long PROZ_MAX_FILE_SIZE = 1048567;				// 1 MB
	/**
	 * Applies to every image in processImageFile, whichever license branch runs.
	 */
	private final long IMAGE_MAX_FILE_SIZE = 2097134;				// 2 MB
	
	/**
	 * The menu is built eagerly here, so getMenu returns a populated menu as soon as the object
	 * exists.
	 */
	public AssistantView(MainView topui) {
		
		this.topui = topui;
		createAssistantMenu();
	}
	
	public JMenu getMenu() {
		
		return assistantMenu;
	}
	
	/**
	 * Each listener reads AppPreferences at click time, so changes made in settings take effect
	 * without rebuilding the menu.
	 */
	private void createAssistantMenu() {
		
		assistantMenu = new JMenu(ResourceBundle.getBundle("melbetix/Bundle", 
							AppPreferences.getUserLocale()).getString("ASSISTANT"));
    	JMenuItem createAssistantMenu = new JMenuItem(ResourceBundle.getBundle("melbetix/Bundle", 
    							AppPreferences.getUserLocale()).getString("CREATE AI ASSISTANT"));
    	createAssistantMenu.addActionListener(e -> {
	    	// All seven actions share this guard: an empty API key is accepted only when a license
	    	// is active. chatGPTAPIKey must not be null, or length() throws.
	    	if (AppPreferences.chatGPTAPIKey.length() == 0 && ! AppPreferences.hasActiveLicense()) {
	    		
	    		topui.showMelbetixMessageDialog("Please set your OpenAI.com API key in Melbetix's settings.");
	    		return;
	    	}
	    	
	    	// Create, upload and the three image items check readiness; the two delete items skip
	    	// this check. A false result returns without a message from this code.
	    	if (! topui.getResourceView().isReadyForChat())
	    		return;
	    	
	    	// Exact string match: any other model name passes, including variants that differ only
	    	// in case or spacing.
	    	if (AppPreferences.chatGPTModel.equals("gpt-4 via ProZ.com API")) {
	    		
	    		topui.showMelbetixMessageDialog("<html>This feature is not available if you connect to ChatGPT through ProZ.com API.</html>");
	    		return;
	    	}
	    	
    		ImageIcon icon = MainView.getIcon(AppPreferences.packagePath + AppPreferences.fs + "Melbetix.png", 64);
	    	// With null selection values this dialog shows a free-text field; cancelling returns
	    	// null, which is ignored below.
	    	Object o = JOptionPane.showInputDialog(topui, "Name Your AI Assistant", "AI Assistant", 
						    									JOptionPane.QUESTION_MESSAGE, icon, null, null);

			if (o != null) {
				
				String s = o.toString();
				// Whitespace-only names are dropped silently; an accepted name is passed
				// untrimmed. The assistant flag is set before createAssistant checks the service
				// type.
				if (s.trim().length() > 0) {
					
					AppPreferences.chatGPTAssistant = true;
		    		createAssistant(s);
				}
			}
    	});
    	
    	JMenuItem deleteAssistantMenu = new JMenuItem(ResourceBundle.getBundle("melbetix/Bundle", 
		    							AppPreferences.getUserLocale()).getString("DELETE AI ASSISTANT"));
    	// No readiness check here, so deletion can run while the chat resource is not ready.
    	deleteAssistantMenu.addActionListener(e -> {
    		
    		if (AppPreferences.chatGPTAPIKey.length() == 0 && ! AppPreferences.hasActiveLicense()) {
    			
	    		topui.showMelbetixMessageDialog("Please set your OpenAI.com API key in Melbetix's settings.");
	    		return;
    		}
    		
	    	if (AppPreferences.chatGPTModel.equals("gpt-4 via ProZ.com API")) {
	    		
	    		topui.showMelbetixMessageDialog("<html>This feature is not available if you connect to ChatGPT through ProZ.com API.</html>");
	    		return;
	    	}
	    	
	    	deleteAssistant();
    	});
    	
    	JMenuItem uploadFileMenu = new JMenuItem(ResourceBundle.getBundle("melbetix/Bundle", 
    							AppPreferences.getUserLocale()).getString("UPLOAD RESOURCE FILE"));
    	uploadFileMenu.addActionListener(e -> {
    		
    		if (AppPreferences.chatGPTAPIKey.length() == 0 && ! AppPreferences.hasActiveLicense()) {
	    		
	    		topui.showMelbetixMessageDialog("Please set your OpenAI.com API key in Melbetix's settings.");
	    		return;
	    	}
	    	
	    	if (! topui.getResourceView().isReadyForChat())
	    		return;
	    	
	    	if (AppPreferences.chatGPTModel.equals("gpt-4 via ProZ.com API")) {
	    		
	    		topui.showMelbetixMessageDialog("<html>This feature is not available if you connect to ChatGPT through ProZ.com API.</html>");
	    		return;
	    	}
	    	
	    	uploadFile();
    	});
    	
    	JMenuItem deleteFileMenu = new JMenuItem(ResourceBundle.getBundle("melbetix/Bundle", 
								AppPreferences.getUserLocale()).getString("DELETE RESOURCE FILE"));
		deleteFileMenu.addActionListener(e -> {
			
			if (AppPreferences.chatGPTAPIKey.length() == 0 && ! AppPreferences.hasActiveLicense()) {
				
	    		topui.showMelbetixMessageDialog("Please set your OpenAI.com API key in Melbetix's settings.");
	    		return;
	    	}
	    	
	    	if (AppPreferences.chatGPTModel.equals("gpt-4 via ProZ.com API")) {
	    		
	    		topui.showMelbetixMessageDialog("<html>This feature is not available if you connect to ChatGPT through ProZ.com API.</html>");
	    		return;
	    	}
	    	
	    	deleteFile();
		});
		
		JMenu imageMenu = new JMenu(ResourceBundle.getBundle("melbetix/Bundle", 
								AppPreferences.getUserLocale()).getString("IMAGE"));
		
		JMenuItem translateImageMenu = new JMenuItem(ResourceBundle.getBundle("melbetix/Bundle", 
                					AppPreferences.getUserLocale()).getString("TRANSLATE"));
		translateImageMenu.addActionListener(e -> {
			
			if (AppPreferences.chatGPTAPIKey.length() == 0 && ! AppPreferences.hasActiveLicense()) {
	    		
	    		topui.showMelbetixMessageDialog("Please set your OpenAI.com API key in Melbetix's settings.");
	    		return;
	    	}
	    	
	    	if (! topui.getResourceView().isReadyForChat())
	    		return;
	    	
	    	if (AppPreferences.chatGPTModel.equals("gpt-4 via ProZ.com API")) {
	    		
	    		topui.showMelbetixMessageDialog("<html>This feature is not available if you connect to ChatGPT through ProZ.com API.</html>");
	    		return;
	    	}
	    	
	    	// Translate and recognize differ only in the AIService prompt constant passed to
	    	// processImageFile.
	    	processImageFile(AIService.TRANSLATE_IMAGE_PROMPT);
		});
		
		JMenuItem recognizeTextImageMenu = new JMenuItem(ResourceBundle.getBundle("melbetix/Bundle", 
                					AppPreferences.getUserLocale()).getString("RECOGNIZE TEXT"));
		recognizeTextImageMenu.addActionListener(e -> {
			
			if (AppPreferences.chatGPTAPIKey.length() == 0 && ! AppPreferences.hasActiveLicense()) {
	    		
	    		topui.showMelbetixMessageDialog("Please set your OpenAI.com API key in Melbetix's settings.");
	    		return;
	    	}
	    	
	    	if (! topui.getResourceView().isReadyForChat())
	    		return;
	    	
	    	if (AppPreferences.chatGPTModel.equals("gpt-4 via ProZ.com API")) {
	    		
	    		topui.showMelbetixMessageDialog("<html>This feature is not available if you connect to ChatGPT through ProZ.com API.</html>");
	    		return;
	    	}
	    	
	    	processImageFile(AIService.EXTRACT_TEXT_IMAGE_PROMPT);
		});
		
		examineImageMenu = new JMenuItem(ResourceBundle.getBundle("melbetix/Bundle", 
                					AppPreferences.getUserLocale()).getString("EXAMINE IMAGE"));
		// The shortcut is set only when the preference resolves to a keystroke; otherwise the item
		// has no accelerator.
		KeyStroke ks = KeyPreferences.getKeyStroke("k3");
		if (ks != null)
			examineImageMenu.setAccelerator(ks);
		examineImageMenu.addActionListener(e -> {
			
			if (AppPreferences.chatGPTAPIKey.length() == 0 && ! AppPreferences.hasActiveLicense()) {
	    		
	    		topui.showMelbetixMessageDialog("Please set your OpenAI.com API key in Melbetix's settings.");
	    		return;
	    	}
	    	
	    	if (! topui.getResourceView().isReadyForChat())
	    		return;
	    	
	    	if (AppPreferences.chatGPTModel.equals("gpt-4 via ProZ.com API")) {
	    		
	    		topui.showMelbetixMessageDialog("<html>This feature is not available if you connect to ChatGPT through ProZ.com API.</html>");
	    		return;
	    	}
	    	
	    	// Shortcut display is turned off before the editor text is read as the prompt.
	    	topui.getSourceView().showShortcuts(false);
	    	String s = topui.getSourcePane().getText();
	    	// Only a zero-length editor is rejected; whitespace-only text passes as a prompt.
	    	if (s.length() == 0) {
	    		
	    		topui.showMelbetixMessageDialog("<html>Please type your prompt to AI in the editor to examine an image.</html>");
	    		return;
	    	}
	    	
			// The user sees the raw prompt text; any answer other than YES_OPTION abandons the
			// action.
			int k = topui.showMelbetixConfirmDialog(s, "Prompt to examine an image");
			if (k == JOptionPane.YES_OPTION) {
				
				topui.getSourcePane().selectAll();
		    	// The prompt is wrapped in html tags, and this wrapped form is also what
		    	// processImageFile records in the prompt history.
		    	processImageFile("<html>" + s + "</html>");
			}
		});
		
		// Resulting order: the Image submenu, a separator, then create, delete, upload and
		// delete-file.
		imageMenu.add(translateImageMenu);
		imageMenu.add(recognizeTextImageMenu);
		imageMenu.add(examineImageMenu);
		
		assistantMenu.add(imageMenu);
		assistantMenu.addSeparator();
    	assistantMenu.add(createAssistantMenu);
    	assistantMenu.add(deleteAssistantMenu);
    	assistantMenu.add(uploadFileMenu);
    	assistantMenu.add(deleteFileMenu);
	}
	
	/**
	 * Does nothing unless the current service is a ChatGPT instance. An existing assistant is
	 * replaced only after confirmation, and its thread is deleted before the assistant itself.
	 */
	private void createAssistant(String name) {
		
		AIService aiService = topui.getResourceView().getAIService();
		if (aiService != null && aiService instanceof ChatGPT) {
			
			ChatGPT gpt = (ChatGPT) aiService;
			
			if (gpt.getAssistant() != null) {
				
				String n = gpt.getAssistantName();
				// A null or empty stored name falls back to a generic label in the prompt.
				if (n == null || n.length() == 0)
					n = "AI Assistant";
				int i = topui.showMelbetixConfirmDialog(n + " is present. Do you want to replace it?", 
																							"Melbetix Message");
				// Any answer other than OK_OPTION keeps the existing assistant and creates
				// nothing.
				if (i != JOptionPane.OK_OPTION)
					return;
			
				gpt.deleteThread();
				gpt.deleteAssistant();
			}
			
			// owner id: ProZ.com profile, then app user id, then a default
			
			String id;
			// Owner id precedence: for example, with no profile id and userid "u42", the id
			// becomes "u42"; with neither set, the fixed default is used.
			if (Proz.profileID != null && Proz.profileID.length() > 0)
				id = Proz.profileID;
			else if (AppPreferences.userid != null && AppPreferences.userid.length() > 0)
				id = AppPreferences.userid;
			else
				id = "Melbetix";
			gpt.createAssistant(name, id);
		}
	}
	
	/**
	 * Deletes the thread, then the assistant, and reports the boolean result of deleteAssistant;
	 * deleteThread's outcome is not checked.
	 */
	private void deleteAssistant() {
		
		AIService aiService = topui.getResourceView().getAIService();
		if (aiService != null && aiService instanceof ChatGPT) {
			
			ChatGPT gpt = (ChatGPT) aiService;
			
			if (gpt.getAssistant() != null) {
				
				String n = gpt.getAssistantName();
				if (n == null || n.length() == 0)
					n = "AI Assistant";
				int i = topui.showMelbetixConfirmDialog("Do you want to delete " + n + " and its files?", 
																							"Melbetix Message");
				if (i == JOptionPane.OK_OPTION) {
			
					gpt.deleteThread();
					boolean b = gpt.deleteAssistant();
					String s;
					if (b)
						s = n + " has been deleted successfully.";
					else
						s = n + " can't be deleted.";
					// The window title is reset whether or not deletion succeeded.
					topui.setTitle("Melbetix");
					topui.showMelbetixMessageDialog(s);
				}
			}
			else
				topui.showMelbetixMessageDialog("No AI Assistant is present.");
		}
	}
	
	/**
	 * Requires an existing assistant. The file picker runs on the JavaFX thread, and the size
	 * check and upload run back on the Swing thread.
	 */
	private void uploadFile() {
		
		AIService aiService = topui.getResourceView().getAIService();
		if (aiService != null && aiService instanceof ChatGPT) {
			
			ChatGPT gpt = (ChatGPT) aiService;
			
			if (gpt.getAssistant() == null) {
				
				topui.showMelbetixMessageDialog("Please create your AI Assisant.");
				return;
			}
			// A false result from isAssistantFilesLimit is treated as the limit being reached. The
			// message uses "file" only when the limit is 1, e.g. "limit of 1 file", otherwise
			// "files".
			if (! gpt.isAssistantFilesLimit()) {
				
				int i = gpt.getAssistantFilesLimit();
				if (i == 1)
					topui.showMelbetixMessageDialog("You have reached the limit of " + Integer.toString(i) +
																			" file for AI Assisant.");
				else
					topui.showMelbetixMessageDialog("You have reached the limit of " + Integer.toString(i) +
																			" files for AI Assisant.");
				return;
			}
			
			// Always-on-top is switched off so the JavaFX chooser is not hidden behind the main
			// window; both the chosen and the cancelled paths restore it.
			if (AppPreferences.alwaysOnTop)
				topui.setAlwaysOnTop(! AppPreferences.alwaysOnTop);
			
			// Platform.runLater throws IllegalStateException if the JavaFX toolkit has not been
			// started, so the toolkit must already be initialised.
			Platform.runLater(new Runnable() {
								
				@Override
				public void run() {
					
					try {
						
						FileChooser fileChooser = new FileChooser();
						FileChooser.ExtensionFilter fileExtensions =
								new FileChooser.ExtensionFilter("Supported files", "*.txt", "*.html", "*.docx", "*.pptx", "*.pdf");
						fileChooser.getExtensionFilters().add(fileExtensions);
						fileChooser.setTitle(ResourceBundle.getBundle("melbetix/Bundle", 
                        	AppPreferences.getUserLocale()).getString("UPLOAD RESOURCE FILE"));
						// The chooser starts in the user's home only if it is a readable
						// directory; otherwise it uses its own default.
						String userDirectory = System.getProperty("user.home");
						File f = new File(userDirectory);
						if ((f.isDirectory()) && f.canRead())
							fileChooser.setInitialDirectory(f);
						// With a null owner the dialog is not tied to the Swing window; it returns
						// null on cancel.
						File file = fileChooser.showOpenDialog(null);
						if (file != null) {
							
							// Back on the Swing thread, because the option panes and the service
							// call touch Swing components.
							SwingUtilities.invokeLater(new Runnable() {
								
								public void run() {
									
									long size = file.length();
									AppPreferences.chatGPTAssistant = true;
									// Licensed users get the smaller limit. For example, a
									// 3,000,000-byte file is rejected with a license and uploaded
									// without one. The assistant flag is set before the size
									// check.
									if (AppPreferences.hasActiveLicense()) {
										
										if (size > PROZ_MAX_FILE_SIZE) {
											
											JOptionPane.showMessageDialog(topui, "The file is too large. " +
				        									"The file size can be a maximum of 1 MB.");
										}
										else
											gpt.uploadFile(file);				
									}
									else {
										
										if (size > MAX_FILE_SIZE) {
											
											JOptionPane.showMessageDialog(topui, "The file is too large. " +
				        									"The file size can be a maximum of 512 MB.");
										}
										else
											gpt.uploadFile(file);
									}
									
									if (AppPreferences.alwaysOnTop)
										topui.setAlwaysOnTop(AppPreferences.alwaysOnTop);
								}
							});
						}
						else {
							
							// Cancelled picker: only the always-on-top setting is restored.
							SwingUtilities.invokeLater(new Runnable() {
								
								public void run() {
									
									if (AppPreferences.alwaysOnTop)
										topui.setAlwaysOnTop(AppPreferences.alwaysOnTop);
								}
							});
						}
					}
					catch (Exception ex) {
						
						// The message is copied into an effectively final local for the inner
						// Runnable; it can be null, which gives an empty-looking dialog.
						String s = ex.getMessage();
						
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
							
								JOptionPane.showMessageDialog(topui, s);
							}
						});
					}
				}
			});
		}
	}
	
	/**
	 * Deletes every file the assistant lists, in one call, after a confirmation that states the
	 * count.
	 */
	private void deleteFile() {
		
		AIService aiService = topui.getResourceView().getAIService();
		if (aiService != null && aiService instanceof ChatGPT) {
			
			ChatGPT gpt = (ChatGPT) aiService;
			
			if (gpt.getAssistant() == null) {
				
				topui.showMelbetixMessageDialog("Please create your AI Assisant.");
				return;
			}
			
			List fileIds = gpt.getAssistantFiles();
			
			// A null or empty list ends here with a message and no confirmation.
			if (fileIds == null || fileIds.size() == 0) {
				
				topui.showMelbetixMessageDialog("AI Assistant has no files to delete.");
				return;
			}
			int size = fileIds.size();
			String s;
			// The wording switches on the count: 1 gives "1 file?", 3 gives "3 files?".
			if (size == 1)
				s = "Do you want to delete " + Integer.toString(size) +" file? " +
																	"It will be deleted from your account.";
			else
				s = "Do you want to delete " + Integer.toString(size) +" files? " +
																	"They will be deleted from your account";
			int k = topui.showMelbetixConfirmDialog(s, "Melbetix Message");
			if (k == JOptionPane.OK_OPTION) {
				
				// The whole list is passed at once, and a single boolean decides the success or
				// failure message.
				boolean success = gpt.deleteAssistantFiles(fileIds);
				if (success)
					topui.showMelbetixMessageDialog("AI Assistant has been modified.");
				else
					topui.showMelbetixMessageDialog("Failed to delete AI Assistant file.");
			}
		}
	}
	
	/**
	 * The prompt is either a fixed AIService constant or the html-wrapped editor text. Threading
	 * and always-on-top handling follow the same pattern as uploadFile.
	 */
	private void processImageFile(final String prompt) {
		
		AIService aiService = topui.getResourceView().getAIService();
		if (aiService != null && aiService instanceof ChatGPT) {
			
			ChatGPT gpt = (ChatGPT) aiService;
			
			if (AppPreferences.alwaysOnTop)
				topui.setAlwaysOnTop(! AppPreferences.alwaysOnTop);
			
			Platform.runLater(new Runnable() {
								
				@Override
				public void run() {
					
					try {
						
						FileChooser fileChooser = new FileChooser();
						FileChooser.ExtensionFilter fileExtensions =
								new FileChooser.ExtensionFilter("Supported files", "*.png", "*.gif", "*.jpeg", "*.jpg", "*.webp");
						fileChooser.getExtensionFilters().add(fileExtensions);
						fileChooser.setTitle(ResourceBundle.getBundle("melbetix/Bundle", 
                        	AppPreferences.getUserLocale()).getString("UPLOAD RESOURCE FILE"));
						String userDirectory = System.getProperty("user.home");
						File f = new File(userDirectory);
						if ((f.isDirectory()) && f.canRead())
							fileChooser.setInitialDirectory(f);
						File file = fileChooser.showOpenDialog(null);
						if (file != null) {
							
							SwingUtilities.invokeLater(new Runnable() {
								
								public void run() {
									
									long size = file.length();
									AppPreferences.chatGPTAssistant = true;
									// Both license branches apply the same 2 MB image limit and
									// the same call.
									if (AppPreferences.hasActiveLicense()) {
									
										if (size > IMAGE_MAX_FILE_SIZE) {
											
											JOptionPane.showMessageDialog(topui, "The file is too large. " +
				        									"The file size can be a maximum of 2 MB.");
										}
										else
											gpt.examineImage(prompt, file);
									}
									else {
										
										if (size > IMAGE_MAX_FILE_SIZE) {
											
											JOptionPane.showMessageDialog(topui, "The file is too large. " +
				        									"The file size can be a maximum of 2 MB.");
										}
										else
											gpt.examineImage(prompt, file);										
									}
									
									// The prompt is added to history whenever a file was chosen,
									// even when the size check rejected it. The session project
									// must be non-null here.
									Project p = topui.getSessionView().getProject();
									p.addToPromptHistory(prompt);
									
									if (AppPreferences.alwaysOnTop)
										topui.setAlwaysOnTop(AppPreferences.alwaysOnTop);
								}
							});
						}
						else {
							
							SwingUtilities.invokeLater(new Runnable() {
								
								public void run() {
									
									if (AppPreferences.alwaysOnTop)
										topui.setAlwaysOnTop(AppPreferences.alwaysOnTop);
								}
							});
						}
					}
					catch (Exception ex) {
						
						String s = ex.getMessage();
						
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
							
								JOptionPane.showMessageDialog(topui, s);
							}
						});
					}
				}
			});
		}
	}
}
