/*
 * Runs a photo viewer on a phone: a splash canvas, a main menu list and forms for downloading,
 * viewing, slide shows and passwords, all routed through commandAction. Commands are told apart by
 * object identity, and main-menu items by their text, so labels and the strings compared against
 * them must change together. A download runs on its own thread in run. That thread fetches the
 * bytes, checks they decode, stores them in ImageStore and writes "name,id/" to DownloadIndex.
 * Viewing reads that index back into imageList and the imageIndex map. Fields such as form,
 * passwordField, selectingImage, selectedImageId, url and cancelled carry state between one
 * command and the next.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MyPhoto extends MIDlet implements CommandListener, Runnable
{
	public Display display;
    private Alert alert;
	private Command exitCommand;
	private Command backCommand;
    private Command downloadCommand;
    private Command cancelCommand;
    private Command setPasswordCommand;
    private Command viewCommand;
    private Command slideCommand;
    private Command deleteCommand;
    
    private Form downloadForm;
    
    private Form form;
    public List selectList;
    private TextField passwordField;
    private TextField oldPasswordField;
    private TextField reenterPasswordField;
    private TextField urlField;
    private TextField intervalField;
    private Gauge progressGauge;
    
    private SlideCanvas slideCanvas;
    
    private Thread thread;
    
    private Image bgImage=null;
    private Image downloadedImage=null;
    private Image flashImage=null;
    
    private ImageStore imageStore=new ImageStore();
    private DownloadIndex downloadIndex=new DownloadIndex();
    
    /**
     * Written by the Cancel command on the UI thread and read by the download thread only once,
     * after its first sleep.
     */
    private boolean cancelled=false;
    private String url="";
    
    //let user select the image to be shown.
    public List imageList;
    /**
     * Set only while imageList is showing. Both lists are IMPLICIT and share this listener, so
     * this flag is what sends a SELECT_COMMAND to image picking instead of the main menu.
     */
    private boolean selectingImage=false;
    /**
     * Maps each row position in imageList to its record id, kept as a String; rebuilt on every View
     * so it matches the current index records.
     */
    private Hashtable imageIndex=new Hashtable();
    /**
     * Holds the record id of the image on screen. Delete later uses it for both stores.
     */
    private int selectedImageId=0;
    
    //password store
    private d passwordStore=new d();
    
	public MyPhoto()
	{
		display = Display.getDisplay(this);
		
		exitCommand = new Command("Exit", Command.EXIT, 1);
        backCommand = new Command("Back", Command.EXIT, 1);
        cancelCommand = new Command("Cancel", Command.SCREEN, 1);
        downloadCommand = new Command("Download", Command.SCREEN, 1);
        setPasswordCommand = new Command("OK", Command.SCREEN, 1);
        // viewCommand and slideCommand share the label "OK" but are separate objects, which is
        // what lets commandAction tell them apart.
        viewCommand = new Command("OK", Command.SCREEN, 1);
        slideCommand = new Command("OK", Command.SCREEN, 1);
        deleteCommand = new Command("Delete", Command.SCREEN, 1);
        
        // In an IMPLICIT list, choosing an item arrives as List.SELECT_COMMAND. commandAction then
        // matches the item's text, so these strings must equal the ones compared there.
        selectList=new List("Select",List.IMPLICIT);
        selectList.append("Download Image", null);
        selectList.append("View Image", null);
        selectList.append("Slide Show", null);
        selectList.append("Set Password", null);
        selectList.append("Instruction", null);
        selectList.append("About", null);

		selectList.addCommand(exitCommand);
        selectList.setCommandListener(this);
        
        slideCanvas=new SlideCanvas();
        
        // Back on the canvas returns to the menu and removes Delete, through the backCommand
        // branch.
        slideCanvas.addCommand(backCommand);
        slideCanvas.setCommandListener(this);
	}

	/**
	 * Images load from the jar here; if that fails both stay null and the splash and
	 * wrong-password screens show only their background.
	 */
	public void startApp()
	{
        // Must be set before the splash is shown, because keyPressed on the canvas uses midlet to
        // return to the menu.
        slideCanvas.midlet=this;
        
        try
        {
        	
        	bgImage=Image.createImage("/bg1.png");
        	flashImage=Image.createImage("/flash.png");
        	
        } catch(Exception e)
        {
        	System.out.println("error get img:"+e);
        }
        
        // A single Alert is reused for every message. A branch that sets no timeout keeps whatever
        // timeout the last message used.
        alert=new Alert("MyPhoto");
        alert.setTimeout(3000);
        
        // The canvas keeps its own reference, so clearing the field below does not blank the
        // splash. Any key on the splash goes to the main menu.
        slideCanvas.showCenteredImage(flashImage);
        //set this to null to free memory.
        flashImage=null;
        display.setCurrent(slideCanvas);
	}

	public void commandAction(Command c, Displayable d){
		Image selectedImage;

        System.gc();
        
        if(c == exitCommand)
        {
            // destroyApp itself calls notifyDestroyed, so the call after it repeats that step.
            destroyApp(false);
            notifyDestroyed();
        }else if(c==List.SELECT_COMMAND)
        {
        	//selecting image store to be shown in rms
        	if(selectingImage==true)
        	{
        		// Cleared first so that any failure below leaves the next SELECT_COMMAND going to
        		// the main menu.
        		selectingImage=false;
        		
             	int index=imageList.getSelectedIndex();
             		
        		// Row positions are the map keys, so two downloads with the same file name each
        		// open their own id.
        		selectedImageId=Integer.parseInt((String)imageIndex.get(new Integer(index)));
        		
        		byte imageBuffer[];
        		
        		try
        		{
        			// A null result covers both an empty store and a deleted or unknown id.
        			imageBuffer=imageStore.get(selectedImageId);
        			
        			if(imageBuffer==null)
        			{
        				alert.setTimeout(5000);
                        alert.setString("No image stored");
                        display.setCurrent(alert, selectList);
        			}else
        			{
        				System.out.println("Last download image size:"+imageBuffer.length);
                        
                		// Decoding a large image can raise OutOfMemoryError. That is an Error, not
                		// an Exception, so it has its own catch below.
                		selectedImage=Image.createImage(imageBuffer,0,imageBuffer.length);
                		
                		slideCanvas.showImage(selectedImage);
                		
                		System.gc();
                		
                		//allow user to delete this file
                		slideCanvas.addCommand(deleteCommand);
                		
                		display.setCurrent(slideCanvas);
        			}
        		}catch(OutOfMemoryError e)
        		{
        			alert.setImage(null);	
                	alert.setTimeout(5000);
                    alert.setString("Last Download out of memory."+e);
                    display.setCurrent(alert, selectList);
        		}catch(Exception e)
        		{
        			alert.setImage(null);	
                	alert.setTimeout(5000);
                    alert.setString("Last download error."+e);
                    display.setCurrent(alert, selectList);
        		}
        		
        		// Returning here keeps the image-list selection from being read as a main-menu
        		// item.
        		return;
        	}
        	
        	String item=selectList.getString(selectList.getSelectedIndex());
        	
        	if(item.equals("Instruction"))
        	{
        		String instruction="Download Image will let you input URL and download the image and save in your phone.\n"+
        							"\nView Image will let you view the image file. You must input password to view your image.\n"+
        							"\nSet Password will let you set your password to protect your image. Default password is blank.\n"+
        							"\n\n\nimage download file should be in png, gif or jpg format (depend on phone type) and "+
        							"file size and number of files store is depend on your phone J2ME memory limitation.\n"+
        							"Note : Password is case sensitive, if you key in a wrong password, the default "+
        							"image will be shown instead of informing the user wrong password.\n\n";
        		
        		String demo=this.getAppProperty("MIDlet-Version");
        		
        		// The limited mode is chosen only when the MIDlet-Version property is exactly
        		// "0.0".
        		if(demo.equals("0.0"))
        		{
        			instruction+="Demo version only allow you to save two images.";
        		}
        		
        		form=new Form("Instruction");

        		form.append(instruction);

                form.addCommand(backCommand);
                form.setCommandListener(this);
                
                display.setCurrent(form);
        	}else if(item.equals("About"))
        	{
        		form=new Form("About");
        		String message="MyPhoto \n"+
        			"Version "+this.getAppProperty("MIDlet-Version")+"\nEmail: support@photoapp.example ";
        		
        		String demo=this.getAppProperty("MIDlet-Version");
        		
        		if(demo.equals("0.0"))
        		{
        			message+="\nDemo version";
        		}
        		
        		form.append(message);
        		form.append("");

                form.addCommand(backCommand);
                form.setCommandListener(this);
                
                display.setCurrent(form);
                
        	}else if(item.equals("Set Password"))
        	{
        		form=new Form("Password");
        		
        		// Each password field takes at most 10 characters.
        		oldPasswordField=new TextField("Old Password:","",10,TextField.PASSWORD);
        		
        		passwordField=new TextField("New Password:","",10,TextField.PASSWORD);
        		
        		reenterPasswordField=new TextField("Reenter New Password:","",10,TextField.PASSWORD);
        		
        		form.append(oldPasswordField);
        		form.append(passwordField);
                form.append(reenterPasswordField);

                form.addCommand(setPasswordCommand);
                
                form.addCommand(backCommand);
                form.setCommandListener(this);
                
                display.setCurrent(form);

        	}else if(item.equals("Download Image"))
        	{
        		//check whether have at least 2 files in rms
        		//if yes and it is demo, this cannot proceed
        		boolean hasTwo=downloadIndex.hasAtLeastTwo();
        		
        		//if hasTwo==true and this MIDlet is Demo version, prompt
        		String demo=this.getAppProperty("MIDlet-Version");
        		
        		// In the limited mode the form refuses new downloads once two index records exist.
        		// hasAtLeastTwo returns false on a store error, so an error does not block
        		// downloading.
        		if(hasTwo==true&&demo.equals("0.0"))
        		{
        			form=new Form("Demo version");
        			form.append("Demo version only allow storing two images.");
        			
        			form.addCommand(backCommand);
                	form.setCommandListener(this);		
                	display.setCurrent(form);
                	return;
        		}
        		
        		form=new Form("Download Image");
        		
        		urlField=new TextField("URL:","http://",100,TextField.ANY);
        		
        		form.append(urlField);
        		
        		// Shows 0 bytes when the image store cannot be queried, because availableSize
        		// falls back to 0.
        		String ss="Storage available: "+imageStore.availableSize()+" bytes";
        		
        		form.append(ss);
        		
                form.addCommand(downloadCommand);
              		
                form.addCommand(backCommand);
                form.setCommandListener(this);
                
                display.setCurrent(form);
        	}else if(item.equals("View Image"))
        	{
        		form=new Form("Password");
		        
        		passwordField=new TextField("Password:","",10,TextField.PASSWORD);
        		form.append(passwordField);
                form.addCommand(viewCommand);
              		
                form.addCommand(backCommand);
                form.setCommandListener(this);
                
                display.setCurrent(form);
        	}else if(item.equals("Slide Show"))
        	{
        		// The slide show form appears only when the index holds some text. The password
        		// and interval are checked when its OK command arrives.
        		String indexes=downloadIndex.getAll();
        		
        		if(indexes.equals(""))
        		{
        			alert.setImage(null);
        			alert.setString("No Image Store");
        			alert.setTimeout(3000);
        			display.setCurrent(alert,selectList);
        		}else
        		{
        		
        			form=new Form("Password");
		        
	        		passwordField=new TextField("Password:","",10,TextField.PASSWORD);
	        		
	        		// Numeric field limited to two characters, so the interval is 1 to 99 seconds once
	        		// empty, zero and negative intervals are refused.
	        		intervalField=new TextField("Time Interval (second):","1",2,TextField.NUMERIC);
	        		
	        		form.append(passwordField);
	        		form.append(intervalField);
	                form.addCommand(slideCommand);
	              		
	                form.addCommand(backCommand);
	                form.setCommandListener(this);
	                
	                display.setCurrent(form);
        		}
        	}
        	
        } else if(c == cancelCommand)
        {
        	// Only effective before run reaches its check after the 500 ms sleep. After that run
        	// removes Cancel, and the download goes on to the end.
        	cancelled=true;
        	display.setCurrent(selectList);
        } else if(c == backCommand)
        {
        	// Back is shared by the forms, the canvas and imageList. Removing a command that a
        	// Displayable does not hold has no effect, so this is harmless when Delete is absent.
        	slideCanvas.removeCommand(deleteCommand);
        	selectingImage=false;
        	display.setCurrent(selectList);
        } else if(c == downloadCommand)
        {
        	// The URL is copied to a field before the thread starts, because run takes no
        	// arguments and reads url itself.
        	url=urlField.getString();
        	
        	display.setCurrent(createProgressScreen("Download"));
        	
        	thread=new Thread(this);
        	thread.start();
        }else if(c == setPasswordCommand)
        {
            //compare if password = reenterpassword first, if they are not equal, show error.
            if(!passwordField.getString().equals(reenterPasswordField.getString()))
            {
            	alert.setImage(null);
        		alert.setString("New Password is not equals in both field.");	
        		alert.setTimeout(5000);
        		display.setCurrent(alert, form);
        		return;
            }
            
            passwordStore.a_2();
            
            // The change goes ahead only when passwordStore.a equals the typed old password. In
            // that case a takes the new text and a() is called before the confirmation appears.
            if(passwordStore.a.equals(oldPasswordField.getString()))
            {
            	passwordStore.a=passwordField.getString();
            	passwordStore.a();
            	alert.setImage(null);
        		alert.setString("Password changed.");	
        		alert.setTimeout(5000);
        		display.setCurrent(alert, selectList);
            }else
            {
            	alert.setImage(null);
        		alert.setString("Incorrect Old Password.");	
        		alert.setTimeout(5000);
        		display.setCurrent(alert, form);
            }
        } else if(c == viewCommand)
        {
        	//compare with rms password
        	String indexes;
        	
        	passwordStore.a_2();
            
            // A wrong password shows the background image with no message, and the index is never
            // read.
            if(!passwordStore.a.equals(passwordField.getString()))
            {
            	slideCanvas.showImage(bgImage);
            		
            	System.gc();
	            display.setCurrent(slideCanvas);
            	return;
            }
            
        	indexes=downloadIndex.getAll();
        		
         	if(indexes.equals(""))
         	{
        		alert.setImage(null);
        		alert.setString("No Image Store");
        		alert.setTimeout(5000);
        		display.setCurrent(alert,selectList);
        		return;
        	}
         		
        	// Each View builds a fresh list, and the map below is cleared, so row numbers start
        	// from 0 again.
        	imageList=new List("Image",List.IMPLICIT);
         		
        	imageIndex.clear();
         		
         	//each entry is "name,id/": list the name and map it to the image record id
         	while(indexes.equals("")==false)
         	{
         		// Assumes every record ends in "/" and holds a ","; a record without "/" makes
         		// indexOf return -1 and substring throw. The id follows the last ",", so a name may
         		// hold commas.
         		String indexfile=indexes.substring(0,indexes.indexOf("/"));
         				
        		// append returns the new row's position, and that position becomes the map key
        		// used when the row is chosen.
        		int row=imageList.append(indexfile.substring(0,indexfile.lastIndexOf(",")),null);

         		String index=indexfile.substring(indexfile.lastIndexOf(",")+1);
         			
         		imageIndex.put(new Integer(row),index);
         			
         		// Drops the consumed entry and its "/". The loop ends when nothing is left.
         		indexes=indexes.substring(indexes.indexOf("/")+1);
         	}
	         		
        	//user select to view one of the image
         	selectingImage=true;
         		
         	imageList.addCommand(backCommand);
         	imageList.setCommandListener(this);
         		
         	display.setCurrent(imageList);
        } else if(c == slideCommand)
        {
        	//compare with rms password
        	
        	passwordStore.a_2();
            
            if(!passwordStore.a.equals(passwordField.getString()))
            {
            	slideCanvas.showImage(bgImage);
            		
            	System.gc();
	            display.setCurrent(slideCanvas);
            	return;
            }
            
            String indexes=downloadIndex.getAll();
        		
         	if(indexes.equals(""))
         	{
        		alert.setImage(null);
        		alert.setString("No Image Store");
        		alert.setTimeout(3000);
        		display.setCurrent(alert,selectList);
        		return;
        	}
        	
        	// Refuses an empty interval and any that parses to 0 or less, such as "00" or "-5", which
        	// would give no delay between slides or an illegal one.
        	if(intervalField.getString().equals("")||Integer.parseInt(intervalField.getString())<=0)
        	{
        		alert.setImage(null);	
        		alert.setString("Please input time interval in second.");	
        		alert.setTimeout(3000);
        		display.setCurrent(alert, form);
        		return;
        	}
        	
        	// The interval is in seconds and the canvas turns it into milliseconds, so "5" gives a
        	// 5000 ms pause between slides.
        	slideCanvas.startSlideShow(Integer.parseInt(intervalField.getString()),imageStore);
        	
        	slideCanvas.addCommand(backCommand);
        	slideCanvas.setCommandListener(this);
        	
        	display.setCurrent(slideCanvas);
        } else if(c==deleteCommand)
        {
        	//delete this displaying image from the file
        	slideCanvas.removeCommand(deleteCommand);
        	
        	// The same selectedImageId is passed to both the image store and the index store.
        	imageStore.delete(selectedImageId);
        	
        	downloadIndex.remove(selectedImageId);
            
            alert.setString("Image Deleted");
            alert.setTimeout(3000);
            display.setCurrent(alert,selectList);
        }
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
        // Also called from the Exit branch, which then calls notifyDestroyed a second time.
        notifyDestroyed();
	}
    
    /**
     * Builds the screen shown during a download. The gauge is non-interactive, runs from 0 to 100,
     * and run moves it to 30, 70 and 100. It is stored in fields so the download thread can reach
     * it.
     */
    private Screen createProgressScreen(String label) {
		
        downloadForm = new Form(label);

        downloadForm.addCommand(cancelCommand);
        downloadForm.setCommandListener(this);
            
        progressGauge = new Gauge(label, false, 100, 0);
            
        downloadForm.append(progressGauge);
                   

        return downloadForm;
    }
    
    /**
     * Picks a source by URL prefix. A "/" path loads a bundled resource and stores nothing. An
     * "http:" URL is fetched, checked and saved to both stores. Anything else, including other
     * schemes, throws. For HTTP, the bytes are decoded before anything is stored, so data that is
     * not an image never reaches either store.
     */
    private Image downloadImage(String url) throws IOException
    {
    	//http connection declaration
    	HttpConnection c = null;
    	DataInputStream dis=null;
		int rc=0;
		
		Image img=null;
    	
        if (url.startsWith("/"))
        {

            return Image.createImage(url);
            
        } else if (url.startsWith("http:"))
        {
            // Open up an http connection to the given url and get
            // an input stream to retrieve the image.

			try
			{
				c=(HttpConnection) Connector.open(url);
				rc=c.getResponseCode();
				
				// Any status other than 200 stops the download before any body is read.
				if(rc!=HttpConnection.HTTP_OK)
				{
					System.out.println("create http image err. code:"+rc);
	    			throw new IOException("HTTP Response Code = " + rc);
				}
	
	            // Use HTTP content-* fields to determine image size and type
				
				int len=(int)c.getLength();
				
				// The body is read only when the server sends a positive content length. A missing
				// length (reported as -1) or zero goes to the else branch.
				if(len>0)
				{
		            // Find out how many bytes the image is and allocate that many bytes,
		            // as long as the image fits in the storage available for it
		
		            int available=imageStore.availableSize();
		            if(len>available)
		            {
		            	System.out.println("Image length exceeds storage:"+len);
		            	throw new IOException("Image size "+len+" exceeds storage available: "+available+" bytes");
		            }
		
		            dis=c.openDataInputStream();
					
					// The buffer is sized from the content length. readFully throws if the stream
					// ends before len bytes arrive.
					byte data[]=new byte[len];
		
		            dis.readFully(data);
		            
					try
					{
						img=Image.createImage(data,0,len);
					}catch(OutOfMemoryError outOfMem)
					{
						Runtime r=Runtime.getRuntime();
						
						throw new IOException("Out of memory. free memory:"+r.freeMemory());
					}
					
					//keep only the file name part of the url
					while(url.indexOf("/")!=-1)
					{
						url=url.substring(url.indexOf("/")+1);
					}
					
					//put data in image store
					int idx=imageStore.add(data);
					
					//put url and idx in downloadindex rms
					downloadIndex.add(url,idx);
				}else
				{
					System.out.println("Image length missing");
					throw new IOException("Content length is missing");
				}
			}catch(Exception e)
			{
				// Every failure above, including the IOExceptions thrown on purpose, comes out as
				// an IOException whose message starts with a space, which run shows as the alert
				// text.
				throw new IOException(" "+e);
			}catch(OutOfMemoryError outOfMem)
			{
				// A content length that fits storage but not the heap fails here, not the thread.
				throw new IOException(" "+outOfMem);
			}finally
			{
				// Runs on success and on failure, closing the stream before the connection.
				if(dis!=null)dis.close();
				if(c!=null)c.close();
			}

       		return img;    
        } else
        {
            // Handle image type(s) that are not recognized

            throw new IOException("Unsupported media");

        }
    }
    
    /**
     * Runs on the thread started by the Download command and switches screens from that thread.
     * Progress moves 30, then 70, then 100, and every outcome ends on either the canvas or an
     * alert over the menu.
     */
    public void run()
    {
        // Reset at start so a Cancel from an earlier download does not stop this one.
        cancelled=false;
		
		System.out.println("thread download image");
		
		try
		{
			progressGauge.setValue(30);
			
	        /* Attempt to download the media */
	        
	        Thread.sleep(500);
        
        	if(cancelled)
        	{
        		return;
        	}
      
            // From this point the download cannot be cancelled.
            downloadForm.removeCommand(cancelCommand);
            
            try
            {
                downloadedImage=downloadImage(url);
            }
            catch (IOException e)
            {
            	alert.setImage(null);
        		alert.setString(""+e);
        		display.setCurrent(alert, selectList);
        		
        		return;
            }
         
            if(downloadedImage==null)
            {
            	alert.setImage(null);
        		alert.setString("No Image downloaded.");
        		alert.setTimeout(3000);
        		display.setCurrent(alert,selectList);
        		return;
            }
                    		
            progressGauge.setValue(70);
           
            Thread.sleep(100);
            
            // showImage resets the canvas to the movable, non-centred mode and stops any slide
            // show.
            slideCanvas.showImage(downloadedImage);
            
            //free image, would this save the memory used by the canvas?
            downloadedImage=null;
            System.gc();
            
            progressGauge.setValue(100);
                    
            display.setCurrent(slideCanvas);
		}catch(Exception e)
		{
			alert.setImage(null);	
			alert.setTimeout(3000);
    	    alert.setString("Download Exception."+e);
    	    display.setCurrent(alert, selectList);
		}
    }
}
