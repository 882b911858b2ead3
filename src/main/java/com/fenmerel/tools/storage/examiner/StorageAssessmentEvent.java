package com.fenmerel.tools.storage.examiner;

import org.eclipse.swt.widgets.Event;

/**
 * @see StorageAssessmentEventListener
 *
 */
public class StorageAssessmentEvent extends Event {

   private Long      fileCount; 
   private Long      directoryCount;
   /**
    * Set only through the four-argument constructor or its setter, and distinct from
    * sourceComplete, which concerns a single store.
    */
   private boolean   allSourcesComplete       = false;
   private boolean   sourceComplete       = false;
   private int       index;
   private Throwable error;
   
   public StorageAssessmentEvent() {
   }
   
   /**
    * Constructor to indicate that the store indexed by 'index' is complete.
    *  
    * @param index
    * @param sourceComplete
    */
   public StorageAssessmentEvent( int index, boolean sourceComplete ) {
      this.index = index;
      this.sourceComplete = sourceComplete;
   }
   
   /**
    * Constructor to indicate that an exception occurred while attempting to assess the store indexed by 'index'.
    *    
    * @param index
    * @param error
    */
   public StorageAssessmentEvent( int index,  Throwable error ) {
      this.index = index;
      this.error = error;
   }
   
   /**
    * Constructor to report assessment progress on the store indexed by 'index'. This constructor should be used when
    * more assessment is expected. 
    * 
    * @param index
    * @param fileCount
    * @param dirCount
    */
   public StorageAssessmentEvent( int index, Long fileCount, Long dirCount ) {
      this( index, fileCount, dirCount, false );
   }
   
   /**
    * Constructor to report assessment progress on the store indexed by 'index'.
    * 
    * @param index
    * @param fileCount
    * @param dirCount
    * @param complete
    */
   public StorageAssessmentEvent( int index, Long fileCount, Long dirCount, boolean complete ) {
      this.index = index;
      this.fileCount = fileCount;
      this.directoryCount = dirCount;
      this.allSourcesComplete = complete;
   }

   public Throwable getError() {
      return error;
   }

   public void setError( Throwable errorMessage ) {
      this.error = errorMessage;
   }

   public int getIndex() {
      return index;
   }

   public void setIndex( int index ) {
      this.index = index;
   }
   
   public boolean isSourceComplete() {
      return sourceComplete;
   }

   public void setSourceComplete( boolean sourceComplete ) {
      this.sourceComplete = sourceComplete;
   }

   public boolean isAllSourcesComplete() {
      return allSourcesComplete;
   }

   public void setAllSourcesComplete( boolean complete ) {
      this.allSourcesComplete = complete;
   }


   public Long getFileCount() {
      return fileCount;
   }

   public void setFileCount( Long fileCount ) {
      this.fileCount = fileCount;
   }

   public Long getDirectoryCount()
   {
      return directoryCount;
   }

   public void setDirectoryCount( Long directoryCount )
   {
      this.directoryCount = directoryCount;
   }

}
