/*
 * Room database whose single table is album_picture, at schema version 1, handing out the
 * AlbumDao.
 */
package ai.magnifier.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {AlbumPictureEntity.class}, version = 1, exportSchema = false)
public abstract class AlbumDatabase extends RoomDatabase {
    public abstract AlbumDao albumDao();
}
