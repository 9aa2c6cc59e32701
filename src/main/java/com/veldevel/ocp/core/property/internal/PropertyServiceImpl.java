/*
 * Serves visible property metas as Spring Data pages and replaces masked values with a fixed mask.
 */
package com.veldevel.ocp.core.property.internal;

import com.veldevel.ocp.core.metadb.repo.property.PropertyRepository;
import com.veldevel.ocp.core.property.PropertyMeta;
import com.veldevel.ocp.core.property.PropertyService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.support.PageableExecutionUtils;
import org.springframework.stereotype.Service;

@Service
public class PropertyServiceImpl implements PropertyService {

    private static final String MASK = "******";

    @Autowired
    private PropertyRepository propertyRepository;

    @Override
    public Page<PropertyMeta> findAllVisibleProperties(String keyLike, Pageable pageable) {
        // An unpaged request passes a null limit and offset, so every match is returned. A paged
        // request fetches page-size rows from the offset; for example, page 2 of size 20 gives
        // offset 40.
        List<PropertyMeta> metas = pageable.isPaged()
                ? propertyRepository.findVisible(keyLike, pageable.getPageSize(), pageable.getOffset())
                : propertyRepository.findVisible(keyLike, null, null);
        // The count query runs only when the fetched rows cannot tell the total, such as when the
        // first page comes back full.
        return PageableExecutionUtils.getPage(metas, pageable, () -> propertyRepository.countVisible(keyLike));
    }

    @Override
    public String sanitize(Boolean masked, String value) {
        return Boolean.TRUE.equals(masked) ? MASK : value;
    }
}
