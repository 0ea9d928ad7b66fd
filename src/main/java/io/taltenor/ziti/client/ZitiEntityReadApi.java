/*
 * Read-only access to one kind of Ziti entity: support checks, list queries with optional filter,
 * sort and pagination, lookups by id or name, and a from query taking a source path name and
 * source id. The nested Unsupported implementation answers false from both isSupported methods and
 * throws UnsupportedOperationException from every query, so checking isSupported first avoids the
 * exception.
 */
package io.taltenor.ziti.client;

import io.taltenor.ziti.client.criteria.Filter;
import io.taltenor.ziti.client.criteria.Pagination;
import io.taltenor.ziti.client.criteria.Sort;
import io.taltenor.ziti.domain.ZitiEntity;

import java.util.List;
import java.util.Optional;

public interface ZitiEntityReadApi<E extends ZitiEntity> {

    boolean isSupported();

    /**
     * Support can be asked per ZitiFeature as well as for the entity as a whole.
     */
    boolean isSupported(ZitiFeature feature);

    List<E> find();

    List<E> find(Filter filter);

    List<E> find(Filter filter, Sort sort);

    List<E> find(Filter filter, Pagination pagination, Sort sort);

    /**
     * Takes the same three criteria as the previous overload in a different parameter order.
     */
    List<E> find(Filter filter, Sort sort, Pagination pagination);

    Optional<E> getById(String zitiId);

    Optional<E> getByName(String zitiId);

    List<E> from(String sourcePathName, String sourceZitiId);

    public static class Unsupported<E extends ZitiEntity>
            implements ZitiEntityReadApi<E> {

        @Override
        public boolean isSupported() {
            return false;
        }

        /**
         * Answers false for every feature whatever the version, unlike ZitiFeature.supportedIn.
         */
        @Override
        public boolean isSupported(ZitiFeature feature) {
            return false;
        }

        @Override
        public List<E> find() {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<E> find(Filter filter) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<E> find(Filter filter, Sort sort) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<E> find(Filter filter, Pagination pagination, Sort sort) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<E> find(Filter filter, Sort sort, Pagination pagination) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Optional<E> getById(String zitiId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Optional<E> getByName(String zitiId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<E> from(String sourcePathName, String sourceZitiId) {
            throw new UnsupportedOperationException();
        }
    }
}
