package ai.magnifier.repository;

import ai.magnifier.db.AlbumDatabase;
import ai.magnifier.db.AlbumPictureEntity;

import androidx.lifecycle.LiveData;

/**
 * The album's pictures as the screens read them. delete runs the query on the calling thread,
 * which must not be the main thread.
 */
public class DataRepository {
    private final AlbumDatabase database;

    public DataRepository(AlbumDatabase database) {
        this.database = database;
    }

    public LiveData<AlbumPictureEntity[]> getLatestAlbum() {
        return database.albumDao().getLatest();
    }

    public LiveData<AlbumPictureEntity[]> getAllAlbums() {
        return database.albumDao().getAll();
    }

    public void delete(AlbumPictureEntity picture) {
        database.albumDao().delete(picture);
    }
}
