/*
 * Keeps an index in the record store named "MyPhoto", with one record per downloaded image holding
 * the text "name,id/", where id is that image's record id in the image store. Each public method
 * opens the store, does one operation and closes it again. It also closes in its catch, so every
 * open is matched by a close. Failures are printed or swallowed rather than thrown: remove and add
 * end quietly, getAll returns an empty string and hasAtLeastTwo returns false.
 */
import javax.microedition.rms.RecordStore;

public final class DownloadIndex
{	//create open record store : mainStore
    private RecordStore mainStore; //index file ---> each record is name,imageId/
	
	/**
	 * Creating the store on first use is allowed by the true flag. On failure mainStore keeps its
	 * earlier value, or null before any success, so the caller's next store call throws into the
	 * caller's own catch.
	 */
	private void open()
	{
		try
		{
			mainStore=RecordStore.openRecordStore("MyPhoto",true);
		}
		catch(Exception e)
		{
    		System.out.println("Error open rms recordstore: "+e);
		}
	}
    
    public void remove(int id)
    {
    	try
    	{
	    	open();
	        mainStore.deleteRecord(id);
	        mainStore.closeRecordStore();
    	}catch(Exception e)
    	{
	       	try
	       	{
	       	    mainStore.closeRecordStore();
			} catch(Exception ee) {}
    	}
    }

    public void add(String name, int image_id)
    {
        // Example: name "cat.png" and id 3 give "cat.png,3/". The "/" ends the entry, and the last
        // "," splits name from id when the text is read back.
        String path = name + "," + image_id + "/";
        byte[] data = path.getBytes();
        
        try
        {
	        open();
	        mainStore.addRecord(data, 0, data.length);
	        mainStore.closeRecordStore();
        }catch(Exception e)
        {
        	System.out.println("error store rms record :"+e);
        	
	       	try
	       	{
	       	    mainStore.closeRecordStore();
			} catch(Exception ee) {}
        }
    }

    public String getAll()
    {
    	try
    	{
	        //open the RMS file : mainStore
	        open();
	        
	        if(mainStore.getNumRecords()==0)
	        {
	        	System.out.println("Rms no record");
	        	mainStore.closeRecordStore();
	        	return "";
	        }

	        String indexes="";

	        // Ids run from 1 to one below getNextRecordID, so ids of deleted records still fall
	        // inside the range.
	        for(int i=1;i<mainStore.getNextRecordID();i++)
	        {
	        	//deleted records throw, skip them
	        	try
	        	{
		            if(mainStore.getRecord(i)!=null)
		            {
		            	byte inputText[] = mainStore.getRecord(i);
		                //a string initialized with the value of the byte
		                String text = new String( inputText, 0, inputText.length );
		
		             	// Entries are joined with no separator beyond their own "/": records
		             	// "a.png,1/" and "b.jpg,2/" give "a.png,1/b.jpg,2/".
		             	indexes+=text;
		            }
	        	}catch(Exception e)
	        	{
	        	}
	        }

	        mainStore.closeRecordStore();

	        return indexes;
    	}catch(Exception e)
    	{
    		System.out.println("Error get rms record:"+e);
    		
	       	try
	       	{
	       	    mainStore.closeRecordStore();
			} catch(Exception ee) {}
				
	        return "";
    	}
    }
    
    //return true if at least two records exist.
    public boolean hasAtLeastTwo()
	{
		try
    	{
	        //open the RMS file : mainStore
	        open();
	        
	        if(mainStore.getNumRecords()<2)
	        {
	        	System.out.println("has less then two records.");
	        	mainStore.closeRecordStore();
	        	return false;
	        }

	        mainStore.closeRecordStore();

	        return true;
    	}catch(Exception e)
    	{
	       	try
	       	{
	       	    mainStore.closeRecordStore();
			} catch(Exception ee) {}
				
	        return false;
    	}
	}
}
