/*
 * Contract for screens that report their Page and receive navigation requests.
 */
package ru.ixrevia.ecgdongle.ui;

import ru.ixrevia.ecgdongle.router.Page;

public interface PageHost {
    Page getPage();

    void navigateTo(Page page);
}
