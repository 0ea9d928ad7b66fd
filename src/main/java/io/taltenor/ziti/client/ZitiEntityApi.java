/*
 * Extends the read-only entity contract with create, patch and update from typed request wrappers
 * and delete by Ziti id. The nested Unsupported class keeps the read-side stubs and throws
 * UnsupportedOperationException from each write method.
 */
package io.taltenor.ziti.client;

import io.taltenor.ziti.domain.Create;
import io.taltenor.ziti.domain.Patch;
import io.taltenor.ziti.domain.Update;
import io.taltenor.ziti.domain.ZitiEntity;

public interface ZitiEntityApi<E extends ZitiEntity>
        extends ZitiEntityReadApi<E> {

    E create(Create<E> entity);

    E patch(String zitiId, Patch<E> entity);

    E update(String zitiId, Update<E> entity);

    void delete(String zitiId);

    /**
     * Inherits isSupported returning false, so callers can test for support before reaching any of
     * these throwing methods.
     */
    public static class Unsupported<E extends ZitiEntity> extends ZitiEntityReadApi.Unsupported<E>
            implements ZitiEntityApi<E> {

        @Override
        public E create(Create<E> entity) {
            throw new UnsupportedOperationException();
        }

        @Override
        public E patch(String zitiId, Patch<E> entity) {
            throw new UnsupportedOperationException();
        }

        @Override
        public E update(String zitiId, Update<E> entity) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void delete(String zitiId) {
            throw new UnsupportedOperationException();
        }
    }
}
