package galnoza;

/**
 * The entities group screens on MariaDB, where their MySQL branches run.
 */
class GroupScreensMariadbTest extends GroupScreensTest {

    @Override
    String database() {
        return MARIADB;
    }
}
