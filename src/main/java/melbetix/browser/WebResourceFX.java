/*
 * Wraps a web address as a resource that is shown in an embedded WebPane (a tab or a floating
 * frame), or handed to the system browser or an external command. A constructor sets the address,
 * the URL prefix and suffix, the parse markers and the command mode. setMainView must run next: it
 * builds the pane or opens the page, and the search, navigation and zoom methods then work on that
 * pane. search runs on a MySwingWorker, which builds a URL from the key, prefix and suffix and
 * then hands it to the desktop or command, loads it straight into the pane, or fetches it here and
 * trims it between startParse and endParse. closeResource unregisters the resource and disposes
 * the pane, keeping the static browsers count in step.
 */
package melbetix.browser;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.GZIPInputStream;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import melbetix.AppPreferences;
import melbetix.DefaultResource;
import melbetix.MainView;
import melbetix.MySwingWorker;
import melbetix.ResourceInfo;
import melbetix.ResourceView;
import melbetix.TabView;
import melbetix.javafx.FX;
import melbetix.ui.HTMLFormat;

public class WebResourceFX extends DefaultResource {

	private MainView topui;
	private TabView tview;
	private ResourceView rview;
	/**
	 * Text placed before and after the encoded key to form a search URL; a leading "@" on the
	 * prefix is stripped and switches on POST.
	 */
	private String prefix = "", suffix = "";
	/**
	 * When startParse is set, find keeps only the part of the fetched page from the first line
	 * containing it up to the first following endParse.
	 */
	private String startParse;
	private String endParse;
	/**
	 * Charset used both to URL-encode keys and to decode fetched pages.
	 */
	private String charset;
	
	private String infopath;
	private String path;
	private String style;
      
    /**
     * Mode string: "System" opens the desktop browser, "System command" runs extCommand, and
     * "CafeTran" uses the embedded pane; hasExternalBrowser and search test only its "System"
     * prefix.
     */
    private String command;
    /**
     * Command tokens for an external program; the last slot is left free and overwritten with the
     * address on each call.
     */
    private String [] extCommand;
    private URL url;
    private boolean transparentTab = true;
    private boolean inFrame = false;
    
    /**
     * Set by find: true loads the address straight into the pane, false fetches and rewrites it;
     * while parsing it also records that startParse has been seen.
     */
    private boolean start = false;

	/* state */
	private boolean running;
   
   private String resourceName;
   private MySwingWorker worker;
   private Desktop desktop;

   /**
    * When true, find sends the part after the last '?' as the request body.
    */
   private boolean postMethod = false;
   private boolean blockJavaScript = false;

   private WebPane webPane;


   /* HTML templates */
   private String tableEnd = "</body></html>";
   
   /**
    * Shared count of embedded panes created and not yet disposed; closeResource reads it to decide
    * whether a pane may be disposed.
    */
   public static  int browsers = 0;
   
   /**
    * Lets only the first constructed instance clear the default CookieHandler.
    */
   private static boolean cookieManagerReset = false;

   /**
    * -1 means no preview; any other value makes search return at once, and 0 also makes
    * closeResource drop the path from the loader list.
    */
   private int realTimePreview = -1;
   private boolean canSearchOnline = true;
   
    private boolean isMT = false;
    private boolean isQA = false;

    /**
     * Taken from a shared counter that grows at each construction, so each instance gets its own
     * pane name.
     */
    private String uid = Integer.toString(ResourceView.uniqueResourceID++);

	/** realTimePreview
	 *  -1 not real time preview
	*/

   
   public WebResourceFX(String path, String name, boolean externalBrowser, boolean inFrame, int realTimePreview) {
	   this.path            = path;
	   this.infopath    	= null;
	   // Defaults to the platform encoding, since this constructor has no stored encoding.
	   this.charset 		= System.getProperty("file.encoding");
	   if (externalBrowser == false)
		   this.canSearchOnline = false;
	   this.inFrame         = inFrame; // sticky
	   this.realTimePreview = realTimePreview;
       this.style           = null;
       this.transparentTab  = false;
       if (name != null)
    	   this.resourceName = name;
       else
   	   		this.resourceName = "Web Page";
       
       // externalBrowser picks the desktop browser; otherwise the embedded pane is used and the
       // tab is marked transparent.
       if (externalBrowser == true)
            this.command = "System";
       else {
    	   this.command = "CafeTran";
    	   this.transparentTab = true;
       }
       
       // If the desktop cannot browse, it falls back to the embedded pane with a localized notice;
       // transparentTab stays false in that case.
       if (command.equals("System")) {
   			if ((Desktop.isDesktopSupported() == false) || (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE) == false)) {
   				this.command = "CafeTran";
   				JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM BROWSER IS NOT SUPPORTED ON YOUR SYSTEM."), ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"), JOptionPane.INFORMATION_MESSAGE); 
   			}
       }
       if (cookieManagerReset == false) {
	       CookieHandler.setDefault(null);
	       cookieManagerReset = true;
       }
   }

   
   public WebResourceFX (ResourceInfo ri) {
   		this.path = ri.getResourceAddress();
	    this.infopath = ri.getInfoPath();
	    this.startParse = ri.getStartParse();
	    this.endParse = ri.getEndParse();
	    this.charset = ri.getEncoding();
	    this.prefix = ri.getPrefix();
	    if (prefix.startsWith("@")) {
	    	this.postMethod = true;
	    	prefix = prefix.substring(1);
	    } else {
	    	postMethod = ri.isPostMethod();
	    }
	    this.blockJavaScript = ri.blockJavaScript();
	    this.suffix = ri.getSuffix(); 
	    if (path!=null) {
	    	this.canSearchOnline = false;
	    	if (prefix.length() == 0)
	    		this.canSearchOnline = false; // the prefix cannot be empty
	    	if (path.equals("https://languagetool.org"))
	    		this.isQA = true;
	    }
	    
	    // The address, or the prefix when there is no address, is checked against a fixed list of
	    // translation-site substrings. A match marks the resource as MT, and with no address the
	    // path becomes prefix + "Hello" + suffix so there is a page to show.
	    String mtPath = null;
	    if (path != null && path.length() > 0) {
	    	mtPath = path;
	    } else if (prefix != null && prefix.length() > 0) {
	    	mtPath = prefix;
	    }
	    
	    if (mtPath != null) {
		    if ((mtPath.indexOf("www.deepl.com") != -1) || (mtPath.indexOf("://translate.google") != -1) || 
		    	(mtPath.indexOf("www.bing.com/translator") != -1) || (mtPath.indexOf("mymemory.translated.net") != -1) ||
		    	(mtPath.indexOf("translate.systran.net") != -1) || (mtPath.indexOf("www.modernmt.com/translate") != -1) ||
		    	(mtPath.indexOf("fanyi.youdao.com") != -1)) {
		    	this.isMT = true;
		    	if (path == null)
		    		this.path = prefix + "Hello" + suffix;
		    }	    	
	    }
	    
	    this.style = ri.getStyleSheetPath();    
	    
	    // The name is the file name of infopath without its last four characters, found after the
	    // last separator or '/', e.g. "res/dict.xml" gives "dict"; with neither, the address is
	    // used. infopath must not be null here.
	    int i = infopath.lastIndexOf(AppPreferences.fs);
	    if (i == -1)
	    	i = infopath.lastIndexOf('/');   
		if (i != -1)
		  	resourceName = infopath.substring(i+1, infopath.length()-4);
		else
	        resourceName = path;
		
	      
	    // The stylesheet value doubles as a launcher: a value starting with "System" picks the
	    // desktop browser, and a non-empty value not ending in ".css" becomes an external command.
	    // Anything else, null or empty included, picks the embedded pane.
	    if(style != null) {
            if (style.startsWith("System")) {
		        command = "System";
			} else if ((style.length() > 0) && (!style.endsWith(".css"))) {	 // An external application
	    		command = "System command";
	    		// Values starting with "cmd" or "open" are split on spaces; both branches size the
	    		// array one longer so the address fits in the last slot, e.g. "open -a X" gives
	    		// four slots.
	    		if ((style.startsWith("cmd")) || style.startsWith("open")) {
	    			String[] split = style.split(" ");
		    		extCommand = new String[split.length+1];
		    		for (int k = 0; k < split.length; k++) {
		    			extCommand[k] = split[k];
		    		}
	    		} else {
		    		extCommand = new String[2];
		    		extCommand[0] = style;
	    		}
			} else {
	    		command = "CafeTran";
			}
		} else {
		    command = "CafeTran";
		}
        if (cookieManagerReset == false) {
		    CookieHandler.setDefault(null);
		    cookieManagerReset = true;
        }
  	}

  
   @Override
public void setMainView(MainView topui){
	  // Must run before any method that uses the pane, since createFrame and createHTMLTab set it
	  // here.
	  this.topui = topui;
      this.tview = topui.getTabView();
      this.rview = topui.getResourceView();

      if (command.equalsIgnoreCase("CafeTran")) {
	    	if ((resourceName != null) && (inFrame)) {
	            createFrame(resourceName);
	    	} else if ((resourceName != null) && (resourceName.equals("Cloud Jobs"))) {
	            createFrame(resourceName);
	    	} else {
	            createHTMLTab();
	    	}
			
      } else if ((command.startsWith("System")) && (path != null)) {
    	   
			if (path.startsWith("www"))
	        	path = "http://" + path;
			if (path.startsWith("http") || path.startsWith("file:")) {
				search(path, null);
				topui.repaint();
			}
	  }
	 
   }
   
  
   
    public boolean isMTWebResource() {
   		return this.isMT;
    }
    
    public boolean isQAWebResource() {
   		return this.isQA;
    }
    
    public int getRealTimePreview() {
    	return this.realTimePreview;
    }
    
    public void setTransparentTab(boolean ttab) {
    	this.transparentTab = ttab;
    }
    
    public boolean hasTransparentTab() {
    	return this.transparentTab;
    }
  
   public boolean hasExternalBrowser() {
	   // True for both "System" and "System command".
	   if ((command != null) && (command.startsWith("System")))
		   return true;
	   return false;
   }
   
   @Override
public void search(String key, String rep){
	   // Preview resources, meaning any value but -1, ignore searches.
	   if (realTimePreview != -1) return;
	   // The work runs in a worker kept in a field, so stopSearch can interrupt it.
	   worker = new MySwingWorker() {
				@Override
				public Object construct() {
					if (command.startsWith("System")) {
						loadPageInSystemBrowser(key);
					 } else {
						find(key);
					 }
					return null;
				  }
				@Override
				public void finished()
				{}
  	   	   };
  	    worker.start();
     }
   
    
   private void loadPageInSystemBrowser(String address) {

	    if (address.startsWith("www.")) {
	        address = "http://" + address;
	    }
	    
	    // A key that is not already a URL is encoded and wrapped in the prefix and suffix. The
	    // first '/' splits it into two parts encoded separately so that slash survives, e.g. "en/a
	    // b" becomes "en/a+b". Any '|' is then written as %7C.
	    if ((!address.startsWith("http")) && (!address.startsWith("file:"))){
			int i = address.indexOf('/');
			if (i != -1) {
				String s1 = address.substring(0, i);
				String s2 = address.substring(i+1);
				try {
					s1 = URLEncoder.encode(s1, charset);
					s2 = URLEncoder.encode(s2, charset);
					address = s1 + "/" + s2;
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
				}
			} else {
				try {
					address = URLEncoder.encode(address, charset);
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
				}
			}
			address = prefix + address + suffix;
			if (address.indexOf("|") != -1) {
				address = address.replace("|","%7C");
			}
	   }
	   
	    // With an external command the address fills its last slot; under Windows with a cmd
	    // launcher each '&' becomes "^&" so the shell does not read it as a command separator.
	    if ((extCommand != null) && (extCommand.length > 0)) {
	    	// Check for & under windows
		    if (address.indexOf("&") != -1) {
			    String os = System.getProperty("os.name");
			    if (os.startsWith("Windows")) {
			    	String s = extCommand[0]; 
			    	if (s.startsWith("cmd")) {
			    		address = address.replaceAll("&", "^&");
			    	}
			    }
		    }
	    	extCommand[extCommand.length-1] = address;
	    	try {
	    		Runtime.getRuntime().exec(extCommand);
	    	} catch (IOException io) {
				JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("FAILED TO OPEN EXTERNAL BROWSER."), null, JOptionPane.ERROR_MESSAGE); 		    		
	    	}
	    } else {
	    	// Otherwise the desktop, fetched on first use, browses the URI; a bad URI or an I/O
	    	// error is only printed.
	    	try {
	    		if (desktop == null)
	    			desktop = Desktop.getDesktop();
	   			desktop.browse(new URI(address));
	    	} catch (URISyntaxException ex) {
	    		ex.printStackTrace();
	    	} catch (IOException ex) {
	    		ex.printStackTrace();
	    	}
	    }

	}
   
  private void find(String a_key) {
    
	    // Normalizes the key as loadPageInSystemBrowser does, then decides whether to load the
	    // address directly or to fetch and rewrite it.
	    a_key = a_key.trim();
	    String request;
	    if (a_key.startsWith("www."))
	    	request = "http://" + a_key;
	    else
	    	request = a_key;
	    
	    if ((!request.startsWith("http")) && (!request.startsWith("file:"))){
			int i = request.indexOf('/');
			if (i != -1) {
				String s1 = request.substring(0, i);
				String s2 = request.substring(i+1);
				try {
					s1 = URLEncoder.encode(s1, charset);
					s2 = URLEncoder.encode(s2, charset);
					request = s1 + "/" + s2;
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
				}
			} else {
				try {
					request = URLEncoder.encode(request, charset);
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
				}
			}

			if ( prefix != null && prefix.length() > 0 && prefix.indexOf('?') == -1 && prefix.charAt(prefix.length() - 1) == '/') {
				request = request.replace("+", "%20");
			}
			request = prefix + request + suffix;
			if (request.indexOf("|") != -1)
				request = request.replace("|","%7C");
			// A GET lookup without a start marker loads straight into the pane, while POST or
			// parsed lookups are fetched here; a key that is already a URL is always loaded
			// directly.
			if (!postMethod && (startParse == null))
			   start = true;
		    else
				start = false; 
		} else {
		   start = true;
		}
		BufferedReader in = null;
		try {
			if (!start) {
				String post = null;
				if (postMethod) {
					int index = request.lastIndexOf("?");
					if (index != -1) {
						post = request.substring(index+1);
						request = request.substring(0, index);
					}
				}
				url = new URL(request);
				running = true;
				String eline;
				int ind;
				StringBuilder line = new StringBuilder();
				in = getBufferedReader(url, post);
				// Reading ends at end of stream or when stopSearch clears running. Without
				// startParse every line is kept. With it, lines are skipped until one contains
				// startParse, which is cut to begin there, and copying stops at the first line
				// containing endParse, cut just after it.
				while (((eline = in.readLine()) != null) && (running)) {
					if (startParse == null) {								
						line.append(eline);
						line.append("\n");
					} else {
						if ((ind = eline.indexOf(startParse)) != -1) {
							eline = eline.substring(ind);						
							start = true;
						}
						if (start) {
							if ((ind = eline.indexOf(endParse)) != -1) {
								eline = eline.substring(0, ind + endParse.length());							
								line.append(eline);
								break;
							} else {
								line.append(eline);
								line.append("\n");
							}
						}
					}
				} //end while line
				String htmlText = line.toString();
				// A trimmed fragment is wrapped in a minimal page whose base points at the
				// request, so relative links resolve and open in a new window. A POST page with no
				// marker is loaded as fetched, and a marker that never appears gives an empty
				// page.
				if (start) {
					StringBuilder sb = new StringBuilder();
					sb.append("<html><body><head> <base href=\"");
					sb.append(request);
					sb.append("\" target=\"_blank\" /> </head>");
					sb.append(htmlText);
					sb.append(tableEnd);  
					webPane.getBrowser().loadHTML(sb.toString());
				} else {
					webPane.getBrowser().loadHTML(htmlText);	
				}
			} else {
				loadPage(request);
			}
        } catch (Exception er) {
            // Any failure shows the exception text in the pane; the finally block closes the
            // reader in every case.
            er.printStackTrace();
            webPane.getBrowser().loadHTML(er.toString());
        } finally {
        	closeConnection(in);
        }
  }
   
  public void loadPage(String address) {
		webPane.load(address);
 	} 
	  
  public void findAndFrame(String s, boolean back) {
		webPane.findAndFrame(s, back);
  }
  
  public void findInPage(String s, boolean back) {
	  webPane.findInPage(s, back);
  }

   private void closeConnection(BufferedReader in){
      // Close errors are only printed so they do not replace what find has already shown.
      try{
         if(in != null)
            in.close();
      } catch(Exception ex){
         ex.printStackTrace();
      }
   }

   private void next() {
	   // Navigation does nothing until setMainView has created a pane.
	   if (webPane != null)
		   webPane.goForward();	  
   }

   private void previous() {      
	   if (webPane != null)
		   webPane.goBack();	  
   }
	
	@Override
	public void stopSearch() {
	   // Stops loading in the pane, ends the read loop in find through running, and interrupts the
	   // worker.
	   if (webPane != null)
		   webPane.getBrowser().stopPage();	   	  
	   running = false;
	   if (worker != null)
		   worker.interrupt();
	}

	
	@SuppressWarnings("rawtypes")
	private void createFrame(String name) {
		// dim stays null except for one named authorization window, which passes the four values
		// 100, 100, 800, 800 to floatComponent.
		int[] dim = null;
		if (path != null){
    	  if (path.startsWith("www"))
    		  path = "http://" + path;
    	  // Only http or file: addresses open in the new browser. Any other address leaves it
    	  // blank and, for a preview resource, shows the preview start page.
    	  if ((path.startsWith("http")) || (path.startsWith("file:"))) {
      		  webPane = new WebPane(new Browser(path));
    	  } else {
     		  webPane = new WebPane(new Browser());	 
     		  if (realTimePreview != -1)
     			  showOnlineDocumentPreviewSites();
    	  }
		} else {
			webPane = new WebPane(new Browser());
		}
	    if (name.equals("ProZ.com - Authorization")) {
	    	dim = new int[4];
	    	dim[0] = 100; dim[1] = 100; dim[2] = 800; dim[3] = 800;
	     }
		topui.floatComponent(webPane, name, dim);
		// Frames never count as transparent tabs, and each created pane raises the shared count.
		setTransparentTab(false);
		WebResourceFX.browsers++;
	}

	private void createHTMLTab() {
		if (path != null){
    	  if (path.startsWith("www"))
    		  path = "http://" + path;
    	  if ((path.startsWith("http")) || (path.startsWith("file:"))) {
      		  webPane = new WebPane(new Browser(path));
    	  } else {
     		  webPane = new WebPane(new Browser());	 
     		  if (realTimePreview != -1)
     			  showOnlineDocumentPreviewSites();
    	  }
		} else {
			webPane = new WebPane(new Browser());
		}
	    // JavaScript blocking is applied only when the stored info asks for it.
	    if (blockJavaScript)
	    	webPane.getBrowser().blockJavaScript(blockJavaScript);
		// The uid name keeps each tab's component distinct in the tab view.
		webPane.setName(uid);

	    tview.addTab(this, resourceName, webPane);
		WebResourceFX.browsers++;
	}
   
private void pageOpen() {
	// With JavaFX ready, the FX chooser runs on the FX thread, and the chosen file goes back to
	// the Swing thread to fill the search box and be searched; errors return as a Swing message.
	// Otherwise a Swing chooser does the same steps directly.
	if (AppPreferences.isJavaFXReady()) {			
		Platform.runLater(new Runnable() {
	        @Override
			public void run() {
				try {
		    		FileChooser fileChooser = new FileChooser();
		            fileChooser.setTitle(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("OPEN PAGE"));
		            //Show open file dialog
		            final File file = fileChooser.showOpenDialog(null);
		            if (file != null) {
						SwingUtilities.invokeLater(new Runnable() { 	                    
							@Override
							public void run() {
					            try {
									// Remembers the folder for the next chooser.
									AppPreferences.fileDirectory = file.getParent();
									String path = file.toURI().toURL().toExternalForm();
									rview.setSearchBoxText(path);
									search(path, null);
									topui.repaint();
								} catch (MalformedURLException ex) {
									ex.printStackTrace();
								}
	           				} 
						});
		            }
				} catch (Exception ex) {
				   final String s = ex.getMessage();
				   SwingUtilities.invokeLater(new Runnable() { 	                    
				       		  	@Override
								public void run() {
				       		   	JOptionPane.showMessageDialog(topui, s);} 
				   });
				}
			}
		});
	} else {
		JFileChooser jFileChooser = new JFileChooser();
		jFileChooser.setDialogTitle(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("OPEN PAGE"));
		int returnVal = jFileChooser.showOpenDialog(topui);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				File file = jFileChooser.getSelectedFile();
				AppPreferences.fileDirectory = file.getParent();
				String path = file.toURI().toURL().toExternalForm();
				rview.setSearchBoxText(path);	
				search(path, null);
				topui.repaint();
			} catch (MalformedURLException ex) {
				ex.printStackTrace();

			}
		}
	}
}
	
	
	@Override
	public void newResource(){}
	
	@Override
	public void openResource(){
	   pageOpen();
	}
	
	@Override
	public void saveResource() {}
	
	@Override
	public void saveAsResource() {}
	
	@Override
	public void closeResource() {
		// Ends any running fetch before unregistering.
		running = false;
		if (worker != null)
			worker.interrupt();
		// A stored resource is removed by infopath from the loader list, the session view and the
		// last-session list; an unstored one is removed by path only when realTimePreview is 0.
		if (infopath != null) {
			List loader = topui.getResourceLoader().getResourceLoaderList();
			loader.remove(infopath);
		    topui.getSessionView().removeReference(infopath);
			topui.getResourceLoader().removeLastSessionResource(infopath);
		} else {
	   		if (this.realTimePreview == 0) {
	   	 		List loader = topui.getResourceLoader().getResourceLoaderList();
				loader.remove(path);
			    topui.getSessionView().removeReference(path);
			}
		}
	    topui.getResourceView().removeWebResource(this);
		if (webPane != null) {
  		    // The pane is disposed and the count lowered only while other browsers remain or
  		    // FX.canImplicitExitSet is true; otherwise the last pane is kept.
  		    if ((WebResourceFX.browsers > 1) || (FX.canImplicitExitSet)) {
			    webPane.disposeComponent();
			    WebResourceFX.browsers--;
		    }
		}
	 }
		
	@Override
	public void nextResource() {
	   next();
	}

	
	@Override
	public void previousResource() {
	   previous();
	}
	
	@Override
	public void plusResource() {
	   // Zoom uses the pane created by setMainView.
	   webPane.zoomUp();
	}
	
	@Override
	public void minusResource() {
	   webPane.zoomDown();
	}

	
	@Override
	public String getInfoPath() {
		return infopath;
	}

	@Override
	public String getLocation(){
	    return resourceName;
	}
	  
	public String getResourceAddress() {
		 return this.path;
	}
	
	private void showOnlineDocumentPreviewSites() {
		// Builds a dark start page with two preview-site links and a hint to enter an address,
		// with font sizes UIFontSizeHTML plus 4 and plus 2, then loads it into the pane, which
		// must already exist.
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append(HTMLFormat.styles);
		sb.append("<body bgcolor=#494949>");
		sb.append("<br>");
		sb.append("<br>");
		sb.append("<table align=center WIDTH=66% CELLSPACING=4 CELLPADDING=4>");
		sb.append("<tr>");
		sb.append("<td align=center width=50% style=\"color:black; background-color:#455A64;border-style:outset;border-width: 1px;border-color:white\">");
		sb.append("<a href=\"https://office.live.com\"><p style=color:white;font-size:").append(AppPreferences.UIFontSizeHTML + 4).append(">Preview via Office Live</p>");
		sb.append("</td>");
		sb.append("<td align=center width=50% style=\"color:black; background-color:#455A64;border-style:outset; border-width: 1px;border-color:white\">");
		sb.append("<a href=\"https://www.dropbox.com/home\"><p style=color:white;font-size:").append(AppPreferences.UIFontSizeHTML + 4).append(">Preview via Dropbox</p>");
		sb.append("</td>");
		sb.append("</tr>");
		sb.append("<tr>");
		sb.append("<td align=center colspan=2>");
		sb.append("<p style=color:white;font-size:").append(AppPreferences.UIFontSizeHTML + 2).append(">or enter your website address in the search field above.</p>");
		sb.append("</td>");
		sb.append("</tr>");
		sb.append("</table>");
		sb.append("</body></html>");
		webPane.getBrowser().loadHTML(sb.toString());
	}
	
	protected BufferedReader getBufferedReader(URL page, String post) throws IOException {
		// Sends a fixed User-Agent and enables output so a POST body can be written before the
		// response is read.
		URLConnection conn = page.openConnection();
		conn.setRequestProperty("User-Agent", "Mozilla 5.0");
		conn.setDoOutput(true);
		if (post != null) {
			OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
			out.write(post);
			out.close();
		}
		if (conn instanceof HttpURLConnection) {
			HttpURLConnection hconn = (HttpURLConnection)conn;
			// Redirects are followed by hand: any 3xx status calls this method again on the
			// Location header, resolved against the current page when it does not start with http,
			// and sends the same body again.
			hconn.setInstanceFollowRedirects(false);
			int response = hconn.getResponseCode();
			boolean redirect = ((response >= 300) && (response <= 399));
			if (redirect) {    		
				String loc = conn.getHeaderField("Location");
				if (loc.startsWith("http", 0)) {
					page = new URL(loc);
				} else {
					page = new URL(page, loc);
				}   	
				return getBufferedReader(page, post);
			}
		}
		
		// A gzip Content-Encoding wraps the stream in a decompressor; the text is decoded with the
		// resource charset.
		String enc = conn.getContentEncoding();
		InputStream in = conn.getInputStream();
		if ("gzip".equalsIgnoreCase(enc))
			in = new GZIPInputStream(in);
		return new BufferedReader(new InputStreamReader(in, charset));
	}
	
	@SuppressWarnings({ "unused",  "rawtypes", "unchecked" })
	private void closeExternalWebResources() {		
		// Removes from the resource view's list each WebResourceFX whose tab is not transparent,
		// going through the iterator so removal during the loop is allowed.
		List list = topui.getResourceView().getWebResources();
		if (list != null) {
			Object object;
			Iterator it = list.iterator();
			while (it.hasNext()) {
				object = it.next();
				if (object instanceof WebResourceFX) { 
					WebResourceFX wr = (WebResourceFX)object;
					if (wr.hasTransparentTab() == false) {
						it.remove();
					}
				}
			}
		}
		
	}
	
}
