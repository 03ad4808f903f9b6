package app.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Builds an AlertDialog whose WebView shows a raw text resource converted line by line to HTML.
 */
public class PolicyDialog {
	private enum ListType
	{
		NONE,
		ORDERED,
		UNORDERED
	}
	
    /**
     * Only negativeButtonId has an explicit initializer; the other three come from the
     * constructor.
     */
    int rawResourceId, titleId, positiveButtonId, negativeButtonId = 0;
    DialogInterface.OnClickListener negativeListener = null;
    ArrayList<String> searchItems = null, replaceItems = null;
    boolean titleHidden = false;
    /**
     * Set by ChangelogDialog: a change log's "$ <version>" line for this version ends the text,
     * as "$ END_OF_CHANGE_LOG" does.
     */
    String lastVersion = null;
    private final Context context;
    private ListType listType = ListType.NONE;
    private StringBuffer html = null;
    
    public PolicyDialog(final Context context, final int rawResourceId, final int titleId, final int positiveButtonId)
    {
        this(context, PreferenceManager.getDefaultSharedPreferences(context), rawResourceId, titleId, positiveButtonId);
    }

    /**
     * closeList and openList write into html, so they are valid only inside buildHtml, which
     * recreates it.
     */
    private void closeList()
    {
    	if (listType == ListType.ORDERED)
    		html.append("</ol></div>\n");
    	else if (listType == ListType.UNORDERED)
    		html.append("</ul></div>\n");
    	listType = ListType.NONE;
    }
    
    private AlertDialog buildDialog() 
    {
        final WebView wv = new WebView( context );
        wv.setBackgroundColor(0xFF404040);
        wv.loadDataWithBaseURL(null, buildHtml(), "text/html", "UTF-8", null);
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // AlertDialog closes on any button click, so the empty listener only dismisses.
        builder
            .setTitle(context.getResources().getString(titleId))
            .setView(wv)
            .setCancelable( true )
            .setPositiveButton(
            		context.getResources().getString(positiveButtonId), 
            		new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    }
            );
        // The negative button is added only when setNegativeButton supplied both an id and a
        // listener.
        if ((negativeButtonId != 0) && (negativeListener != null))
	        builder.setNegativeButton(	negativeButtonId, 
	        							negativeListener	);
        
        return builder.create();
    }
    
    /**
     * Inside the body, the first character picks the markup: _ subtitle, % title, ! and plain text
     * as body text, * and # list items, with consecutive items sharing one list. An empty line
     * becomes <BR> without closing an open list. <body> and </body> must stand alone on their
     * lines after trimming.
     */
    private String buildHtml() 
    {
    	html = new StringBuffer();
        
        try	{
            boolean isInBody = false, isLogEnded = false;
            InputStream is = context.getResources().openRawResource(rawResourceId);
        	BufferedReader br = new BufferedReader(new InputStreamReader(is));
        	String line;
        	String privacyLink = AppUtils.isSpanish()	? "<BR><a href='http://www.examplestudio.example/privacy_es.html'>Leer política de privacidad y términos de servicio<BR>"
        									: "<BR><a href='http://www.examplestudio.example/privacy_en.html'>Read privacy policies and terms of service<BR>";
        	while ((line = br.readLine()) != null)	{
        		String trimmedLine = line.trim();
        		if (trimmedLine.equals("<body>")) {
        			html.append(trimmedLine + "\n");
        			isInBody = true;
        			continue;
        		}
        		if (trimmedLine.equals("</body>")) {
        			// The footer goes just before </body>, after any open list is closed;
        			// hideTitle leaves its bold title empty.
        			closeList();
        			html.append("<div class='freetext'><b>" + (titleHidden ? "" : context.getResources().getString(titleId)) + "</b><BR>Example Studio © 2011-2023<BR>Email: <i>hola@examplestudio.example</i><BR>" + privacyLink + "</div>\n");
        			html.append(trimmedLine + "\n");
        			isInBody = false;
        			continue;
        		}
        		// Lines outside the body, such as the head, are copied with only trimming.
        		if (!isInBody) {
        			html.append(trimmedLine + "\n");
        			continue;
        		}
        		// Body lines after the change log's end are dropped.
        		if (isLogEnded)
        			continue;
        		
        		switch (trimmedLine.length() > 0	?	trimmedLine.charAt(0)
        											:	(char) 0)	{
	        		case 0:
	        			html.append("<BR>");
	        			break;
	        		case '_':	// subtitle
	        			closeList();
	        			html.append("<div class='subtitle'>" + trimmedLine.substring(1).trim() + "</div>\n");
	        			break;
	        		case '*':	// asterisk list
	        			openList(ListType.UNORDERED);
	        			html.append("<li>" + trimmedLine.substring(1).trim() + "</li>\n");
	        			break;
	        		case '#':	// numeral list
	        			openList(ListType.ORDERED);
	        			html.append("<li>" + trimmedLine.substring(1).trim() + "</li>\n");
	        			break;
	        		case '%':	// title
	        			closeList();
	        			html.append("<div class='title'>" + trimmedLine.substring(1).trim() + "</div>\n");
	                    break;
	        		case '$':	// change log version mark, not shown
	        			closeList();
	        			String version = trimmedLine.substring(1).trim();
	        			isLogEnded = version.equals("END_OF_CHANGE_LOG") || version.equals(lastVersion);
	        			break;
	        		case '!':	// important
	        			closeList();
	        			html.append("<div class='freetext'>" + trimmedLine.substring(1).trim() + "</div>\n");
	        			break;
	        		default:	// bodytext
	        			closeList();
	        			html.append("<div class='freetext'>" + trimmedLine.trim() + "</div>\n");
	        			break;
        		}
        	}
        	// Closes a list left open when the resource has no </body> line.
        	closeList();
        	br.close();
        } catch (IOException e) {
			// On a read error, the HTML built so far is still returned.
			e.printStackTrace();
		}

        // find/replace from declared collections
        if (	(searchItems != null) &&
        		(replaceItems != null) &&
        		(searchItems.size() > 0) &&
        		(searchItems.size() == replaceItems.size())	)	{
        	// Pairs apply in list order to the whole page, footer included, and each replaces
        	// every occurrence, so later pairs see earlier results. The search goes on after each
        	// replacement, so a replace text holding its search text is not replaced again. Pairs
        	// with a null side or an empty search are skipped, and lists of different sizes
        	// disable all replacement.
        	for (int i = 0; i < searchItems.size(); i++)	{
        		String search = searchItems.get(i);
        		String replace = replaceItems.get(i);
        		if ((search != null) && (replace != null) && (search.length() > 0))	{
        			int start = 0;
        			while ((start = html.indexOf(search, start)) >= 0)	{
        				int end = start + search.length();
        				html.replace(start, end, replace);
        				start += replace.length();
        			}
        		}
        	}
        }
        	
        return html.toString();
    }

    private void openList(ListType type)
    {
    	// Switching directly between list types closes the first list before the other opens.
    	if (listType != type)	{
    		closeList();
    		if (type == ListType.ORDERED)
    			html.append("<div class='list'><ol>\n");
    		else if (type == ListType.UNORDERED)
    			html.append("<div class='list'><ul>\n");
    		listType = type;
    	}
    }
    
    /**
     * Shows an additional (negative) button besides the main one (max. 1)
     * @param titleId id of the String to be used as title of the button
     * @param listener callback to be invoked when button is clicked
     */
    public void setNegativeButton(int titleId, DialogInterface.OnClickListener listener) {
    	negativeButtonId = titleId;
    	negativeListener = listener;
    }
    
    /**
     * Defines several find-replace pairs of string to be interpreted at runtime
     * @param search String collection containing the items to search for
     * @param replace equivalent-indexed items in replace
     */
    public void setReplacements(final ArrayList<String> search, final ArrayList<String> replace) {
    	searchItems = search;
    	replaceItems = replace;
    }
    
    public PolicyDialog(Context context, SharedPreferences preferences, int rawResourceId, int titleId, int positiveButtonId) 
    {
        this.context = context;
        this.rawResourceId = rawResourceId;
        this.titleId = titleId;
        this.positiveButtonId = positiveButtonId;
    }

    /**
     * It does not show the dialog, only returns the configured instance
     * @return the dialog
     */
    public AlertDialog getDialog() {
        // Builds a new dialog and rereads the resource on every call.
        return buildDialog() ;
    }
    
    /**
     * Omits the title from the footer of the file contents
     */
    public void hideTitle() {
    	titleHidden = true;
    }
}
