package ai.magnifier.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One saved picture of the album: the path of its JPEG file.
 */
@Entity(tableName = "album_picture")
public class AlbumPictureEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @NonNull
    public String path;

    public AlbumPictureEntity(@NonNull String path) {
        this.path = path;
    }
}
