/*
 * Holds raw image bytes in the record store named "MyPhotoBg", one record per image, and hands
 * back the record id that the index stores beside the file name. Each method opens the store,
 * makes one call and closes it, closing again in its catch so that opens and closes stay paired.
 * Only add reports failure, by throwing. The other methods fall back to 0 or null, which callers
 * read as no space, no record or an empty store.
 */
import javax.microedition.rms.RecordStore;

public final class ImageStore
{	//create open record store : mainStore
    private RecordStore mainStore;
	
	/**
	 * The true flag creates the store on first use. On failure mainStore stays as it was, and the
	 * next store call fails into the caller's catch.
	 */
	private void open()
	{
		try
		{
			mainStore=RecordStore.openRecordStore("MyPhotoBg",true);
		}
		catch(Exception e)
		{
    		System.out.println("Error open rms recordstore: "+e);
		}
	}
    
    public void delete(int id)
    {
        try
        {
        	open();
	        mainStore.deleteRecord(id);
	        mainStore.closeRecordStore();
        }catch(Exception e)
        {
        	System.out.println("error delete record :"+e);
        	
	       	try
	       	{
	       	    mainStore.closeRecordStore();
			} catch(Exception ee) {}
    	}
    }

    /**
     * Returns 0 when the store cannot be opened or queried, so a failure looks the same as a full
     * store.
     */
    public int availableSize()
    {
    	int size=0;
    	
    	try
    	{
        	open();
	        size=mainStore.getSizeAvailable();
	        
	       	mainStore.closeRecordStore();
	        
    	}catch(Exception e)
    	{
    		System.out.println("error size available :"+e);
    		
    		try
    		{
        		mainStore.closeRecordStore();
    		}catch(Exception e2)
    		{}
    	}
    	return size;
    }

    public int add(byte[] data) throws Exception
    {
        int idx=0;
        
        try
        {
	        open();
	        // The id returned here is the one written after the comma in the index entry for this
	        // image.
	        idx=mainStore.addRecord(data, 0, data.length);
	        mainStore.closeRecordStore();
        }catch(Exception e)
        {
        	System.out.println("error store image rms record :"+e+" "+data.length);
        	
	       	try
	       	{
	       	    mainStore.closeRecordStore();
			} catch(Exception ee) {}
			
        	// Rethrown so the download path stops before any index entry is written for bytes that
        	// were not stored.
        	throw new Exception("Error store image:"+e);
        }
        
        return idx;
    }

    /**
     * Returns null for an empty store, and also for any id that getRecord rejects, such as a
     * deleted or unused one, because the exception leaves imageBytes null.
     */
    public byte[] get(int id)
    {
    	byte [] imageBytes=null;
    	
    	try
    	{
	        //open the RMS file : mainStore
	        open();
	        
	        if(mainStore.getNumRecords()==0)
	        {
	        	System.out.println("Image rms no record");
	        	mainStore.closeRecordStore();
	        	return null;
	        }

	        //retrieve the image bytes from recordstore
	       imageBytes = mainStore.getRecord(id);

	        mainStore.closeRecordStore();
    	}catch(Exception e)
    	{
    		System.out.println("Error get image rms record:"+e+"["+id+"]");
    		
	       	try
	       	{
	       	    mainStore.closeRecordStore();
			} catch(Exception ee) {}
    	}
    	return imageBytes;
    }

    /**
     * Gives the id the next add would receive, which the slide show uses as the exclusive end of
     * its id range; returns 0 on failure.
     */
    public int nextRecordId()
    {
    	int idx=0;
    	try
    	{
	        //open the RMS file : mainStore
	        open();
	        idx=mainStore.getNextRecordID();
	        mainStore.closeRecordStore();
	        
    	}catch(Exception e)
    	{
	       	try
	       	{
	       	    mainStore.closeRecordStore();
			} catch(Exception ee) {}
    	}
    	return idx;
    }
}
