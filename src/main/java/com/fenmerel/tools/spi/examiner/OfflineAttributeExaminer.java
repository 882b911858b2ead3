/*
 * Tallies, across a file walk, how many files carry the DOS offline attribute and renders the
 * split as an HTML percentage bar and table. On Windows, examine runs per file, adding one to the
 * counter's size for each file and one to its count when the offline bit is set. merge folds
 * another instance's tallies into this one, and report turns size and count into online and
 * offline percentages. On other platforms the examiner marks itself unexecuted and report falls
 * back to the parent's output.
 */
package com.fenmerel.tools.spi.examiner;

import com.fenmerel.html.Content;
import com.fenmerel.html.Div;
import com.fenmerel.html.H3;
import com.fenmerel.html.H4;
import com.fenmerel.html.Table;
import com.fenmerel.html.Tag;
import com.fenmerel.html.Td;
import com.fenmerel.html.Tr;
import com.fenmerel.tools.JavaTools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public class OfflineAttributeExaminer extends SummaryTypeExaminer {
   
   private static final long serialVersionUID = 5419196841250093847L;

   /**
    * Size holds the files examined and count the offline ones; examine and merge change both only
    * while locking on this object.
    */
   private ExaminerAttributeCounter<String> counter = new ExaminerAttributeCounter<>("offline", 0l, 0l);

   /**
    * Index 0 is the online colour and 1 the offline colour, matching TAGS and the order of
    * percents in report.
    */
   private static final String [] imageColors = new String [ 2 ] ;
   static {
      imageColors[0] = "rgb(100, 255, 9)";       // Green: Online
      imageColors[1] = "rgb(228, 255, 27)";      // Yellow: Offline
   }
   
   private static final String [] TAGS = new String [] {
         "Online", "Offline"
         };

   @Override
   public String title() {
      return "Files Archived";
   }
   
   public OfflineAttributeExaminer() {
      // Marked executed at construction only on Windows, the platform on which examine reads the
      // dos:attributes view.
      setExecuted( JavaTools.isWindows() );
   }
   
   @Override
   public void examine ( Path file, BasicFileAttributes attrs )  {
      
      if( !JavaTools.isWindows() ) {
         setExecuted( false );
      }
      else {
         // Locking on counter lets several walker threads share one examiner without losing
         // increments.
         synchronized ( counter ) {
            try {
               // Size grows before the attribute read, so a file whose read fails still counts
               // toward the total, as online.
               counter.addSize(1l);
               int dosAttrs = (int) Files.getAttribute(file, "dos:attributes");
               if ((dosAttrs & OFFLINE_BIT) == OFFLINE_BIT) {
                  counter.addCount();
               }
            }
            catch (IOException ioe) {
               logger.warn( "Ignored exception: {}", ioe.getMessage() );
            }
         }
      }
   }

   @Override
   public Tag report()  {

      if( wasExecuted() ) {
         Tag table; Tag tr; Tag td;
         
         Div div = new Div( "offline_values", new H3( new Content( title() ) ) );
         Tag inner = div.addChild( new Div( "inner", new H4( new Content( "Percentage Online vs. Offline" ) ) ) );
         
         float [] percents = new float [2];
         // With no files examined both shares are zero rather than a division by zero.
         if( counter.getSize() == 0l ) {
            percents[0] = 0.f;
            percents[1] = 0.f;
         }
         else {
            // For example 200 files with 50 offline gives (200 - 50) / 200 * 100 = 75 online and
            // 25 offline.
            percents[0] = ((float)counter.getSize() - (float) counter.getCount())/counter.getSize() * 100.f;
            percents[1] = 100.f - percents[0];
         }
               
         inner.addChild ( percentageBar( percents, imageColors ) );
         table = inner.addChild( new Table() );
         
         for( int i = 0; i < 2; ++i ) {
            tr = table.addChild( new Tr( ) );
            td = tr.addChild( new Td( "code" ) );
            td.addAttribute( "style", "background-color:" + imageColors[i] );
            td = tr.addChild( new Td( "right", new Content( TAGS[i] ) ));
            td = tr.addChild( new Td( "right", new Content( JavaTools.humanReadablePercentage( percents[i], 2) ) ) );
         }
       
         return div;
      }
      else {   // Default handler for un-executed examiners
         return super.report();
      }
   }

   @Override
   public boolean merge( FileExaminer examiner )  {
   
      // Only an examiner of this class at the same index is merged; false tells the caller nothing
      // was combined.
      if( getIndex() != examiner.getIndex() || !(examiner instanceof OfflineAttributeExaminer) )
         return false;

      OfflineAttributeExaminer other = (OfflineAttributeExaminer) examiner;
      synchronized( counter ) {
         counter.setCount( counter.getCount() + other.getCounter().getCount()  );
         counter.setSize( counter.getSize() + other.getCounter().getSize() );
      }
      return true;
   }
   
   protected ExaminerAttributeCounter<String> getCounter( ) {
      return counter;
   }
}
