package attribute;

/**
 * Supplies the name given at construction; subclasses implement only getValue.
 */
public abstract class BaseAttribute<O, A> implements Attribute<O, A> {
    private final String _name;

    public BaseAttribute(String name) {
        _name = name;
    }

    @Override
    public String getAttributeName() {
        return _name;
    }
}
