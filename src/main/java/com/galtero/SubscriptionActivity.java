/*
 * Builds a subscription form at runtime from a Subscription parcel passed in the launching intent,
 * then turns the user's entries into an XML document. onCreate inflates one table row per field,
 * in field order: either a text row, or a select row whose spinner adapter puts the field
 * description at position 0 and the choices after it. The send listener walks the rows again by
 * the same index, so row i must stay matched to field i. A blank required text field stops the
 * walk and shows an alert naming that field. Otherwise each name/value pair becomes a child
 * element of subscription_import, and the string is handed to a background thread.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.CountryXMLHandler;
import com.galtero.downloader.StateXMLHanlder;
import com.galtero.downloader.SubscriptionsDownloader.CountrySelField;
import com.galtero.downloader.SubscriptionsDownloader.Field;
import com.galtero.downloader.SubscriptionsDownloader.StateSelField;
import com.galtero.downloader.SubscriptionsDownloader.Subscription;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class SubscriptionActivity extends ManagedActivity {

	/**
	 * Intent extra keys; onCreate reads all three, and the subscription parcel must be present
	 * because its fields drive the whole form.
	 */
	public static final String KEY_SUBSCRIPTIONDATA = "subData";
	public static final String KEY_ISSUEID = "issueId";
	public static final String KEY_ITEMINDEX = "itemIndex";
	
	private final String TAG = getClass().getSimpleName();
	
	private Button sendUserFormButton;
	private TableLayout subscriptionFormLayout;
	/**
	 * Shared inflater used by both spinner adapters to build their item views.
	 */
	private LayoutInflater mLI;

	private int issueId;
	private int itemIndex;
	private Subscription subscription;

	private String publisherLogin = "publisher_login";
	private String publisherPassword = "publisher_pass";
	private String subscriptionId = "subscription_id";
	private String postDataUrl = "http://www.publisher.example/xml/subscription_import/";

	/**
	 * missingFieldMessage is a format string with one slot; missingFieldDesc fills it and is set
	 * by the send listener just before the dialog is shown.
	 */
	private String missingFieldMessage;
	private String missingFieldDesc;
	
	private static final int REQUIREDFIELDMISSING_DIALOG = 1;

	private PostUserDataRunnable postUserDataRunnable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.subscription);

		mLI = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		subscriptionFormLayout = (TableLayout) findViewById(R.id.subscriptionFormLayout);
		sendUserFormButton = (Button) findViewById(R.id.sendUserDataForm);
		
		missingFieldMessage = getResources().getString(R.string.subscriptionRequiredFieldMissingMessage);

		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TableRow singleFieldLayout = null;

		Bundle extras = getIntent().getExtras();
		issueId = extras.getInt(KEY_ISSUEID);
		itemIndex = extras.getInt(KEY_ITEMINDEX);
		Parcelable parcelable = extras.getParcelable(KEY_SUBSCRIPTIONDATA);
		subscription = (Subscription) parcelable;
		
		// Rows are added in field order, and the send listener later relies on getChildAt(i) being
		// the row for field i.
		for(int i=0; i< subscription.getFieldListSize() ; i++){
			Field field = subscription.getFieldAt(i);
			String fieldType = field.getInputType();
			if (fieldType.equals("text")) {
				singleFieldLayout = (TableRow) li.inflate(R.layout.subfield, null);
			} else if (fieldType.equals("select")){
				singleFieldLayout = (TableRow) li.inflate(R.layout.subselfield, null);
			}
				
			TextView fieldDesc = (TextView) singleFieldLayout.findViewById(R.id.fieldDescription);
			fieldDesc.setText(field.getDescription());
			TextView fieldReq = (TextView) singleFieldLayout.findViewById(R.id.fieldRequired);
			// INVISIBLE rather than GONE keeps the marker's space, so rows without it line up with
			// rows that show it.
			fieldReq.setVisibility( field.isRequiredField()? View.VISIBLE : View.INVISIBLE );

			if (fieldType.equals("text")) {
				EditText fieldInput = (EditText) singleFieldLayout.findViewById(R.id.fieldInput);
			} else if (fieldType.equals("select")){
				// The adapter is chosen by the field's runtime subclass; a select field of neither
				// kind gets no adapter here.
				Spinner fieldSelectableInput = (Spinner) singleFieldLayout.findViewById(R.id.selectionValueSpinner);
				if (field instanceof StateSelField) {
					fieldSelectableInput.setAdapter(new StateSpinnerAdapter( (StateSelField) (field) ));
				}
				else if (field instanceof CountrySelField) {
					fieldSelectableInput.setAdapter(new CountrySpinnerAdapter( (CountrySelField) (field) ));
				}
			}

			subscriptionFormLayout.addView(singleFieldLayout);
		}

		sendUserFormButton.setOnClickListener(sendButtonListener);
	}
	
    /**
     * Called once per dialog id by the managed dialog mechanism, so the message set here only
     * covers the first showing.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case REQUIREDFIELDMISSING_DIALOG:
        	AlertDialog.Builder bld = new AlertDialog.Builder(this);
        	bld.setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert);
        	bld.setMessage(String.format(missingFieldMessage, missingFieldDesc));
        	dialog = bld.create();
        	break;
        default:
        	dialog = super.onCreateDialog(id);
        }           
        return(dialog);
    }
    
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
    	// Runs before every showing, so the message is rebuilt with the latest missing field
    	// description on each attempt.
    	if (REQUIREDFIELDMISSING_DIALOG == id) {
        	AlertDialog alertDialog = (AlertDialog)dialog;
       		alertDialog.setMessage(String.format(missingFieldMessage, missingFieldDesc));
    	}
    	else {
    		super.onPrepareDialog(id, dialog);
    	}
    }

	/**
	 * Carries the serialized XML into the worker thread started by the send listener.
	 */
	private class PostUserDataRunnable implements Runnable {

    	private String xlmData;
    	
    	public PostUserDataRunnable(String strXmlData){
    	    xlmData = strXmlData;
    	}
    	
    	public void run(){
    	}
    }


    private OnClickListener sendButtonListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
        	
			// Row i holds the field name in column 0 and its entered value in column 1.
			String[][] forXml = new String[subscription.getFieldListSize()][2];
			boolean requiredFieldMissing = false;
			String requiredFieldDescription = null;
			
			for(int i=0; i< subscription.getFieldListSize() ; i++){
				Field field = subscription.getFieldAt(i);
				String fieldType = field.getInputType();
				TableRow singleFieldLayout = (TableRow) subscriptionFormLayout.getChildAt(i);
				
				forXml[i][0] = field.getName();
				
				if (fieldType.equals("text")) {
					EditText fieldInput = (EditText) singleFieldLayout.findViewById(R.id.fieldInput);
					String valText = fieldInput.getText().toString().trim();
					// Values are trimmed first, so whitespace-only input counts as empty; an empty
					// optional field is stored as an empty string.
					if (valText.equals("") && field.isRequiredField()){
						requiredFieldMissing = true;
						requiredFieldDescription = field.getDescription();
						// Stops at the first missing required field, so only that one is reported
						// even if others are also blank.
						break;
					} else {
						forXml[i][1] = valText;
					}
				} else if (fieldType.equals("select")){
					Spinner fieldSelectableInput = (Spinner) singleFieldLayout.findViewById(R.id.selectionValueSpinner);
					// spinner position 0 is the field description, items start at 1
					int selectedItemIndex = fieldSelectableInput.getSelectedItemPosition();
					if (field instanceof StateSelField) {
						StateSelField stateSelField = (StateSelField) (field); 
						// Shifts past the description entry: spinner position 3 maps to state
						// index 2, while position 0 yields an empty value.
						forXml[i][1] = (selectedItemIndex > 0)? stateSelField.getStateAt(selectedItemIndex - 1).getPrintableName() : "";
					}
					else if (field instanceof CountrySelField) {
						CountrySelField countrySelField = (CountrySelField) (field); 
						forXml[i][1] = (selectedItemIndex > 0)? countrySelField.getCountryAt(selectedItemIndex - 1).getPrintableName() : "";
					}
				}
			}
			
			if (requiredFieldMissing) {
				missingFieldDesc = requiredFieldDescription;
		        // The first call builds the dialog in onCreateDialog; each call then passes
		        // through onPrepareDialog to refresh the text.
		        showDialog(REQUIREDFIELDMISSING_DIALOG);
			}
			else {
		    	XmlSerializer serializer = Xml.newSerializer();
		    	StringWriter writer = new StringWriter();
		    	String xmlData = null;
		    	try {
		    		serializer.setOutput(writer);
		    		// Starts the document with UTF-8 encoding and standalone set to true.
		    		serializer.startDocument("UTF-8", true);
		    		serializer.startTag("", "subscription_import");
		    		serializer.attribute("", "user", publisherLogin);
		    		serializer.attribute("", "pass", publisherPassword);
		    		serializer.attribute("", "method", "insert");
		    		serializer.attribute("", "subscription_id", subscriptionId);
			
		    		// Each pair is written as an element named after the field, e.g. a field named
		    		// city with value Lyon gives a city element containing Lyon.
		    		for(int i=0; i< forXml.length ; i++){
		    			serializer.startTag("",forXml[i][0]);
		    			serializer.text(forXml[i][1]);
			        	serializer.endTag("",forXml[i][0]);
		    		}
	    		
		    		serializer.endTag("", "subscription_import");
		    		serializer.endDocument();
		    		// If the serializer throws, xmlData stays null and no thread is started.
		    		xmlData = new String(writer.toString());
		    		writer.close();
		    	}
		    	catch(IOException ioex){}
			
		    	if (xmlData != null) {    		
			    	// The runnable is kept in a field and run on a new thread so the UI thread is
			    	// not held up.
			    	postUserDataRunnable = new PostUserDataRunnable(xmlData);
			    	new Thread(postUserDataRunnable).start();
		    	}
			
			}
		}
	};

	
    /**
     * Exposes a state list with one extra leading entry; for 50 states getCount returns 51, and
     * position 0 shows the field description and returns a null item.
     */
    private class StateSpinnerAdapter extends BaseAdapter {
        private StateSelField mField;
        
        public StateSpinnerAdapter(StateSelField field){
            mField = field;
        }
        
        @Override
        public int getCount() {
	        return mField.getStateListSize() + 1;
        }
        
        @Override
        public StateXMLHanlder.State getItem(int position) {
	        return (position==0)? null : mField.getStateAt(position-1);
        }
        
        @Override
        public long getItemId(int position) {
	        // The position doubles as the id, so ids are only stable while the state list is
	        // unchanged.
	        return position;
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent) {
        	TextView tv;
        	
	        // Reuses a recycled view when the spinner supplies one; BaseAdapter's default
	        // drop-down view also comes from this method.
	        if (null == view) {
	        	tv = (TextView)mLI.inflate(android.R.layout.simple_spinner_item , null);
	        } else {
	        	tv = (TextView)view;
	        }
	        tv.setText((position == 0)? mField.getDescription() : mField.getStateAt(position - 1).getPrintableName());
	        
	        return tv;
        }
    }

    /**
     * Same scheme as the state adapter: count is countries plus one, and position 0 is the field
     * description with a null item.
     */
    private class CountrySpinnerAdapter extends BaseAdapter {
        private CountrySelField mField;
        
        public CountrySpinnerAdapter(CountrySelField field){
            mField = field;
        }
        
        @Override
        public int getCount() {
	        return mField.getCountryListSize() + 1;
        }
        
        @Override
        public CountryXMLHandler.Country getItem(int position) {
	        return (position==0)? null : mField.getCountryAt(position-1);
        }
        
        @Override
        public long getItemId(int position) {
	        return position;
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent) {
        	TextView tv;
        	
	        if (null == view) {
	        	tv = (TextView)mLI.inflate(android.R.layout.simple_spinner_item , null);
	        } else {
	        	tv = (TextView)view;
	        }
	        // Position 0 shows the description; later positions show the country at position minus
	        // one.
	        tv.setText((position == 0)? mField.getDescription() : mField.getCountryAt(position - 1).getPrintableName());
	        
	        return tv;
        }
    }

}
