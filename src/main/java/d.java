import javax.microedition.rms.RecordStore;

/**
 * Password store: keeps the password in the first record of a store of its own.
 */
public final class d
{	//create open record store : mainStore
	private RecordStore mainStore;
	
	//the password; blank until one is stored
	public String a="";
	
	private void open()
	{
		try
		{
			// The boolean argument creates the store on first use; if opening fails, only a
			// message is printed.
			mainStore=RecordStore.openRecordStore("MyPhotoPassword",true);
		}
		catch(Exception e)
		{
    		System.out.println("Error open rms recordstore: "+e);
		}
	}
    
    //load the stored password into a
    public void a_2()
    {
    	try
    	{
	        open();
	        
	        // With no record yet, a keeps its current value, which is blank until a password is
	        // stored.
	        if(mainStore.getNumRecords()>0)
	        {
	        	// The first record added to a store gets ID 1, so this is the record that a()
	        	// writes.
	        	byte inputText[] = mainStore.getRecord(1);
	        	
	        	// An empty password is stored as an empty record, which reads back as null.
	        	a=(inputText==null)?"":new String(inputText, 0, inputText.length);
	        }
	        
	        mainStore.closeRecordStore();
    	}catch(Exception e)
    	{
    		System.out.println("Error get password:"+e);
    		
	       	// Close the store after a failed read as well; errors while closing are ignored.
	       	try
	       	{
	       	    mainStore.closeRecordStore();
			} catch(Exception ee) {}
    	}
    }
    
    //store a
    public void a()
    {
        // Encoded with the platform default charset, which a_2 also uses to decode.
        byte[] data = a.getBytes();
        
        try
        {
	        open();
	        
	        // The first save adds record 1 and later saves overwrite it, so the store only ever
	        // holds one record.
	        if(mainStore.getNumRecords()==0)
	        {
	        	mainStore.addRecord(data, 0, data.length);
	        }else
	        {
	        	mainStore.setRecord(1, data, 0, data.length);
	        }
	        
	        mainStore.closeRecordStore();
        }catch(Exception e)
        {
        	System.out.println("error store password :"+e);
        }
    }
}
