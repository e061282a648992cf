package com.dranoria.barcode.search;

/**
 * The refresh thread.
 */
class RefreshRunnable implements Runnable
{
	final BarcodeSearch  engine;
    
    /**
     * Constructs a RefreshRunnable that queries the engine's barcode again.
     * 
     * @param engine the search engine
     */
	RefreshRunnable(BarcodeSearch engine){
		this.engine = engine;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run(){        
		// Re-runs every query for the engine's barcode as it stands when run starts, not when this
		// runnable was built.
		engine.queryAll(engine.barcode);
    }
}
