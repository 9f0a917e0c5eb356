/*
 * Room access to the album_picture table: insert and delete each take one row, and both queries
 * sort by descending id so the newest row comes first, delivered as LiveData that emits again when
 * the table changes.
 */
package ai.magnifier.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface AlbumDao {
    @Insert
    void insert(AlbumPictureEntity picture);

    @Delete
    void delete(AlbumPictureEntity picture);

    /** The newest picture alone, or none. */
    @Query("SELECT * FROM album_picture ORDER BY id DESC LIMIT 1")
    LiveData<AlbumPictureEntity[]> getLatest();

    /** Every picture, newest first. */
    @Query("SELECT * FROM album_picture ORDER BY id DESC")
    LiveData<AlbumPictureEntity[]> getAll();
}
