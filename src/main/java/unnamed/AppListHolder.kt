package unnamed

/**
 * The packages one DrawerActivity scan collects before they go into the package table in one
 * insert.
 */
class AppListHolder<T> : ArrayList<T>()
