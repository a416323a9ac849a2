/*
 * Filename filter that accepts only names ending in .db and ignores the directory; it is used to
 * list local database files.
 */
package mitazo.calldispatcher;

import java.io.File;
import java.io.FilenameFilter;

class DbFileFilter implements FilenameFilter {
    
    final DbListStore manager;
    
    DbFileFilter(DbListStore manager) {
        super();
        this.manager = manager;
    }
    
    @Override
    public boolean accept(File dir, String filename) {
        return filename.endsWith(".db");
    }
}
