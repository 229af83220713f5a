/*
 * Shows the signed-in driver's profile (name, driver number, phone, car, app version and photo)
 * from the credentials held by dS, and lets the driver replace or rotate the photo and change the
 * password. A new photo comes either from the camera through a temporary file or from the gallery
 * through a content URI; onActivityResult decodes and shrinks it, and every path ends in
 * uploadPhoto. The on-screen photo, the sidebar picture and the stored session change only after
 * the server accepts an upload. Editing the name or car hands over to ProfileEditActivity and
 * closes this screen; that screen reopens this one when it is done.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.service.DriverProtocol;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;
import com.splunk.mint.Mint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;
import me.android.tools.ui.CircleImageView;

public class ProfileActivity extends DriverFragmentActivity
{
	@Inject.Content public TextView   name, name2, number, version, phone, plate, model;
	@Inject.Content public CircleImageView   photo;
	@Inject.Content public ImageView  rotate, setImage, editCar, editBasicInformation;
	@Inject.Content public FrameLayout viewChangePassword;
	@Inject.Content public TextView changePassword;
	public TextView dialogSave, dialogCancel;
	public EditText password, passwordConfirmation;
	public CheckBox showPassword;
	private TabHost   tabhost;
	private Sidebar sidebar;
	//Variables para la foto
    private final int REQUEST_CAMERA = 0;
    private final int SELECT_FILE = 1;
	/**
	 * Read once in onCreate and used by the photo fetch callback and by setImage; uploadPhoto
	 * fetches its own copy from dS instead.
	 */
	private Credentials credentials;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Cleared before super.onCreate runs, so the flag is already false during the base class's
		// creation.
		GO_TO_SPLASH_ON_RESTART = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		
			tabhost = (TabHost) this.findViewById(R.id.tabhost);
			tabhost.setup();

			Utils.setNewTab(this, tabhost, "tab1", R.string.basic_information, R.id.tab1);
			Utils.setNewTab(this, tabhost, "tab2", R.string.car, R.id.tab2);
			
			// A cached picture is shown at once; otherwise the photo is fetched asynchronously,
			// and a non-null result is both shown and stored on the credentials so it is not
			// fetched again. A null result or an error leaves the view unchanged.
			credentials = dS.getCredentials();
			if (credentials.getPicture() != null) photo.setImageBitmap(credentials.getPicture()); else
			dS.getPhoto(new Async.Observer<Bitmap>()
			{
				@Override public void onResult(Bitmap result)
				{
					if (result != null) 
					{
						photo.setImageBitmap(result);
						credentials.setPicture(result);
					}
				}

				@Override public void onError(Throwable error) {}
			});
			
			name.setText(credentials.getFirstName()+" "+credentials.getLastName());
			// The driver number is the text before the first '@' of the email; an email with no
			// '@' is shown whole.
			number.setText(getString(R.string.driver)+" #"+credentials.getEmail().split("@")[0]);
			name2.setText(name.getText());
			phone.setText(credentials.getPhone());
			plate.setText(credentials.plate);
			model.setText(credentials.model);

			try
			{
				// Failure to read this app's own package info is only logged, leaving the version
				// label with its layout text.
				PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
				version.setText("Version "+pInfo.versionName+" - "+pInfo.versionCode);
			}
			catch(PackageManager.NameNotFoundException e)
			{
				Mint.logException(e);
			}

			// Read-only profiles hide the photo, password and car controls; setImage checks the
			// same flag again before opening the chooser.
			if (credentials.isProfileEditable == false) 
			{
				rotate.setVisibility(View.GONE);
				setImage.setVisibility(View.GONE);
				viewChangePassword.setVisibility(View.GONE);
				
				editCar.setVisibility(View.GONE);
			}
			
			sidebar = getSidebar();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);
		boolean res = super.onCreateOptionsMenu(menu);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
		return res;
	}
	
	@Override
	public void onBackPressed()
	{
		// Back closes an open sidebar first, and leaves the screen only when the sidebar is
		// already hidden.
		if (sidebar.isVisible()) sidebar.hide(); else super.onBackPressed();
	}
	
	/**
	 * The edit screen needs a connection; this activity is finished so that ProfileEditActivity
	 * can start a fresh one when it is done.
	 */
	@Inject.Listener public void editBasicInformation_OnClick(View v)
	{
		if (Global.isInternetAvailable()) 
		{
			startActivity(new Intent(this, ProfileEditActivity.class));
			finish();
		}
		else showMessage(R.string.error_no_connection);
	}
	
	/**
	 * Car details are edited on the same screen as the basic information.
	 */
	@Inject.Listener public void editCar_OnClick(View v)
	{
		editBasicInformation_OnClick(v);
	}

	//Metodos para tomar y seleccionar una foto    
    private void selectImage()
    {
		Mint.logEvent("Photo edit");
		
        final CharSequence[] items = { getString(R.string.settings_add_photo_take_photo), 
        		                       getString(R.string.settings_add_photo_from_gallery), 
        		                       getString(R.string.settings_add_photo_cancel) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.settings_add_photo_title));
        // The tapped entry is identified by comparing its label with the string resources, so the
        // three labels must stay distinct.
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                if (items[item].equals(getString(R.string.settings_add_photo_take_photo)))
                {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes its full-size image to temp.jpg at the external storage
                    // root, which the REQUEST_CAMERA branch below looks for by name.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"temp.jpg")));
                    startActivityForResult(intent, REQUEST_CAMERA);
                } 
                else if (items[item].equals(getString(R.string.settings_add_photo_from_gallery)))
                {
                    Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"),SELECT_FILE);
                } 
                else if (items[item].equals(getString(R.string.settings_add_photo_cancel))) 
                	dialog.dismiss();
            }
        });
        
        builder.show();
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == REQUEST_CAMERA)
            {
                File f = new File(Environment.getExternalStorageDirectory().toString());
                // If temp.jpg is not found, f stays the directory itself, decoding yields no
                // bitmap, and the outer catch reports the photo error.
                for (File temp : f.listFiles())
                {
                    if (temp.getName().equals("temp.jpg"))
                    {
                        f = temp;
                        break;
                    }
                }
                try
                {
                	BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
                	btmapOptions.inDither = false;
                	btmapOptions.inPurgeable = true;
                	btmapOptions.inInputShareable = true;
                	btmapOptions.inTempStorage = new byte[32 * 1024];
                	// Decodes at reduced resolution to limit memory; resizeBitmap then sets the
                	// final size.
                	btmapOptions.inSampleSize = 3;
                	
                    Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);
                
                    bm = resizeBitmap(bm);
                    // The upload runs asynchronously, so the temporary file is deleted and a local
                    // JPEG copy at quality 85 is written under Phoenix/default, named by the
                    // current time in milliseconds, while the request is still pending.
                    uploadPhoto(bm);
                    String path = Environment.getExternalStorageDirectory() + File.separator + "Phoenix" + File.separator + "default";
                    f.delete();
                    OutputStream fOut = null;
                    File file = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");
                    // A failure here is only logged: the user gets no message and the upload
                    // already started is unaffected.
                    try {
                        fOut = new FileOutputStream(file);
                        bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                        fOut.flush();
                        fOut.close();
                    } 
                    catch (Exception e) {
                    	Mint.logException(e);
                    	e.printStackTrace();
                    }
                }
                catch (Exception e)
                {
                    Mint.logException(e);
                    e.printStackTrace();
                    showMessage(R.string.settings_add_photo_error);
                }
            } 
            else if (requestCode == SELECT_FILE)
            {
                // The gallery result is a content URI; getPath turns it into a file path so the
                // same decoder options can be used.
                Uri selectedImageUri = data.getData();
                String tempPath = getPath(selectedImageUri, ProfileActivity.this);
                BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
            	btmapOptions.inDither = false;
            	btmapOptions.inPurgeable = true;
            	btmapOptions.inInputShareable = true;
            	btmapOptions.inTempStorage = new byte[32 * 1024];
            	btmapOptions.inSampleSize = 3;
            	
                Bitmap bm = BitmapFactory.decodeFile(tempPath, btmapOptions);
                
                if (bm != null)
                {
                	// resizeBitmap gives 300x300; scaling to 200x200 and rotating 90 degrees
                	// counter-clockwise keeps a square 200x200 bitmap for the upload.
                	bm = resizeBitmap(BitmapFactory.decodeFile(tempPath, btmapOptions));

                	Matrix matrix = new Matrix();
                	// setup matrix with your transforms
                	matrix.preRotate(-90.0f);

                	// resize the bit map
                	bm = Bitmap.createScaledBitmap(bm, 200, 200, true);
                	bm=Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

                	uploadPhoto(bm);
                }
                else showMessage(R.string.settings_add_photo_error); 
            }
        }
    }
    
    private void uploadPhoto(final Bitmap upload)
    {
    	// The success callback shows and stores exactly the bitmap that this upload sent.
 	    showSpinner();
		Mint.transactionStart("Photo upload");
		// On error the transaction is cancelled with the error's message and the displayed photo
		// stays as it was.
		dS.uploadPhoto(upload, new Async.Observer<Void>()
        {
            @Override public void onError(Throwable error)
            {
            	Mint.transactionCancel("Photo upload", error.getMessage());
            	showInfo(getString(R.string.settings_add_photo_error));
                hideSpinner();
            }

            @Override public void onResult(Void result)
             {
            	Mint.transactionStop("Photo upload");
                // The new picture is written into the credentials and the session saved, so the
                // photo is still there after the profile is reopened.
                Credentials credentials = dS.getCredentials();
                credentials.setPicture(upload);
                dS.setCredentials(credentials);
                dS.saveSession();
                photo.setImageBitmap(upload);
                sidebar.setPicture(upload);
                hideSpinner();
             }
        });
    }
    
    /**
     * Each axis is scaled on its own to exactly 300x300, whatever the source ratio; for example
     * 900x600 gives factorW 0.333 and factorH 0.5, and both sides come out at 300.
     */
    private Bitmap resizeBitmap(Bitmap bitmap_Source)
    {
        int w = 300, h = 300;
        float factorH = h / (float) bitmap_Source.getHeight();
        float factorW = w / (float) bitmap_Source.getWidth();

        return Bitmap.createScaledBitmap(bitmap_Source, (int)(bitmap_Source.getWidth()*factorW), (int)(bitmap_Source.getHeight()*factorH), false);
    }

    /**
     * Reads the file path from the DATA column of the first row returned for the URI; managedQuery
     * is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
	public String getPath(Uri uri, Activity activity)
    {
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
    /**
     * Only opens the photo chooser when the profile is editable.
     */
    public void setImage(View view)
	{
    	if (credentials.isProfileEditable) selectImage();
	}
    
    @Inject.Listener public void rotate_OnClick(View v)
    {
        Mint.logEvent("Photo rotate");

        if (photo != null && photo.getDrawable() != null)
        {
        	// create a matrix object
        	Matrix matrix = new Matrix();
        	matrix.preRotate(90.0f);
        	// The drawing cache is rebuilt so it holds the photo view's current rendering, which
        	// is then rotated 90 degrees clockwise and uploaded; the view itself changes only when
        	// the upload succeeds.
        	photo.destroyDrawingCache();
        	photo.buildDrawingCache();
        	Bitmap bmap = photo.getDrawingCache();  
        	Bitmap rotatedBitmap = Bitmap.createBitmap(bmap, 0, 0, bmap.getWidth(), bmap.getHeight(), matrix, true);
        	uploadPhoto(rotatedBitmap);
        } else showInfo(getString(R.string.settings_add_photo_no_image));
    } 
	
	//Metodo para cambiar la contraseña del usuario
    @Inject.Listener public void changePassword_OnClick(View v)
    {
        Mint.logEvent("Password change");
        
		// The dialog's views are looked up again on each open, so the fields always point at the
		// dialog currently on screen.
		final Dialog dialog = openDialog(this, R.layout.profile_edit_password, R.string.change_password);
		password = (EditText) dialog.findViewById(R.id.password);
		passwordConfirmation = (EditText) dialog.findViewById(R.id.passwordConfirmation);
		showPassword = (CheckBox) dialog.findViewById(R.id.showPassword);
		dialogSave = (TextView) dialog.findViewById(R.id.send);
		dialogCancel = (TextView) dialog.findViewById(R.id.cancel);
		  
		showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checking the box shows both fields as plain text; unchecking masks both again.
				password.setTransformationMethod((isChecked) ? null : new PasswordTransformationMethod());
				passwordConfirmation.setTransformationMethod((!isChecked) ? new PasswordTransformationMethod() : null);
			}
		});
		  
		dialogSave.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// An empty password closes the dialog without a request; otherwise it must have at
				// least 5 characters (so "abcd" is rejected) and equal the confirmation before
				// changePassword is sent.
				if (!password.getText().toString().equals("")) 
				{
					if (password.getText().toString().length() < 5)
					{
						password.setError(getString(R.string.password_error));
					}
					else if (password.getText().toString().equals(passwordConfirmation.getText().toString()))
					{
						showSpinner();
						dS.changePassword(password.getText().toString(), new Async.Observer<DriverProtocol.SessionResponse>()
						{
							@Override
							public void onResult(DriverProtocol.SessionResponse sessionResponse)
							{
								// The dialog closes only on success; after an error it stays open
								// with the entered values so the driver can retry.
								dialog.hide();
								hideSpinner();
							}
							
							@Override
							public void onError(Throwable throwable)
							{
								hideSpinner();
								showError(throwable);
							}
						});
					}
					else passwordConfirmation.setError(getString(R.string.password_confirmation_error));
				}
				else dialog.hide();
			}
		});
		  
		dialogCancel.setOnClickListener(new View.OnClickListener() {
			  
			@Override
			public void onClick(View v)
			{
				dialog.hide();
			}
		});
    }
}
