/* Scripts of the storage statistics report; the page's own handlers are written inline. */
