package com.veldevel.ocp.core.property;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface PropertyService {

    /**
     * An unpaged pageable returns every visible property in one page.
     */
    Page<PropertyMeta> findAllVisibleProperties(String keyLike, Pageable pageable);

    /**
     * The value as it may be shown: hidden when masked.
     */
    String sanitize(Boolean masked, String value);
}
