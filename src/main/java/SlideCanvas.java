/*
 * Draws one image in one of two modes: centred on black for the splash, or on white at an offset
 * the keys can move. A slide show runs on its own thread, which reads image records one by one
 * from the ImageStore it was given, pausing for a fixed delay between them. showImage and
 * showCenteredImage set imageIndex to 0, so a running show stops on its next pass. Key handling
 * uses the midlet reference to go back to the main menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlideCanvas extends Canvas implements Runnable
{
    private Image image;
    public MyPhoto midlet;

    // current location of image to be shown
    private int offsetX = 0, offsetY = 0;

    private boolean centered = false;
    /**
     * Pause between slides, in milliseconds.
     */
    private int delay=1000;
    
    private Thread thread;
    
    public ImageStore imageStore;
    /**
     * The next record id to load. A value of 0 means there is no show, and run stops.
     */
    public int imageIndex=0;
    /**
     * Exclusive upper bound for record ids, taken from the store's next record id.
     */
    public int imageCount=0;
    public boolean running=false;
    
    public void run()
    {
	    // A show started again replaces thread, so the earlier show's loop ends here.
	    while(running==true&&thread==Thread.currentThread())
	    {
	        if(imageIndex!=0)
	        {
	        	if(imageCount==0||imageIndex>=imageCount)
	        	{
	        		running=false;
	        	}else
	        	{
	        		//get image
	        		byte buffer[]=null;
	        		
	        		// Skips ids that return null. Trace: with ids 1 to 3 and id 2 deleted, the
	        		// pass after showing 1 tries 2, gets null, then loads 3, leaving imageIndex at
	        		// 4.
	        		while(buffer==null&&imageIndex<imageCount)
	        		{
	        			buffer=imageStore.get(imageIndex);
	        			
	        			imageIndex++;
	        		}
	        		
	        		//set to image
	        		if(buffer!=null)
	        		{
	        			// Drops the previous slide before decoding the next, so both bitmaps are
	        			// not held at once.
	        			image=null;
	        			
	        			System.gc();
	        			
	        			image=Image.createImage(buffer,0,buffer.length);
	        		}
	        	}
	        }else
	        {
	        	running=false;
	        }

		    if(image!=null)
		    {
	            repaint();
		    }
            
            try
            {
            	System.out.println("thread:"+Thread.activeCount());
                // The thread still sleeps once after the last slide, so the final image stays on
                // screen before the loop ends.
                Thread.sleep(delay);
                Thread.yield();
            } catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void showCenteredImage(Image img)
    {
        image = img;
        centered = true;
        
        imageIndex=0;
    }
    
    public void showImage(Image img)
    {
        centered = false;

        image = img;

        // Drawing anchors the image's centre at the offset, so these values start it in the middle
        // of the screen.
        offsetX = getWidth() / 2;
        offsetY = getHeight() / 2;

        delay=1000;
        
        imageStore=null;
        
        imageIndex=0;
    }
    
    public void startSlideShow(int seconds, ImageStore store)
    {
    	delay=seconds*1000;
    	
    	imageStore=store;
    	
        centered = false;

        offsetX = getWidth() / 2;
        offsetY = getHeight() / 2;
        
        // Record ids start at 1.
        imageIndex=1;

        // A failing store gives 0 here, and the thread then stops on its first pass.
        imageCount=store.nextRecordId();
        
        // The background alone shows until the first slide is decoded.
        image=null;
        
        running=true;
        
        // The field is replaced by the new thread, so an older show's thread fails the loop check
        // in run and ends.
        thread=new Thread(this);
        thread.start();
    }

    public void paint(Graphics g)
    {
        if(centered == true)
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());

            if(image!=null)
                g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else
        {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());

            // No image yet (a slide still loading) or none left (after the menu key): background only.
            if(image!=null)
                g.drawImage(image, offsetX, offsetY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public void keyPressed(int c)
    {
        // On the splash, any key leaves centred mode and opens the main menu.
        if(centered == true)
        {
            centered = false;
            midlet.display.setCurrent(midlet.selectList);
            return;
        }

        // Every listed key moves the image by 2 pixels, except -6. That one drops the image
        // reference and returns to the menu. Any other code just repaints.
        switch(c)
        {
        case -4:
        	offsetX -= 2;
        	break;

        case -3:
        	offsetX += 2;
            break;

        case -2:
        	offsetY -= 2;
            break;

        case -1:
        	offsetY += 2;
        	break;
            
        case KEY_NUM2:
        	offsetY += 2;
            break;
            
        case KEY_NUM4:
        	offsetX += 2;
        	break;

        case KEY_NUM6:
        	offsetX -= 2;
        	break;

        case KEY_NUM8:
        	offsetY -= 2;
            break;

        case -6:
        	image=null;
        	System.gc();
            midlet.display.setCurrent(midlet.selectList);
            break;
        }

        repaint();
    }

    public void keyRepeated(int c)
    {
        // Repeats count as presses only when the device reports repeat events.
        if(hasRepeatEvents())
            keyPressed(c);
    }
}
