package upm.smsplatform.mobius.entities;

/**
 * A customer connection offered as a route. The name may be null when the route's rate plan has
 * no name.
 */
public class Route {
    private final int id;
    private final String name;

    public Route(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
