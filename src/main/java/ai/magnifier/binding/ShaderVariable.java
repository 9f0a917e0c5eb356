/*
 * Base for the shader inputs above. It holds the program id and a cached location, which each
 * subclass fills in during its apply.
 */
package ai.magnifier.binding;

public abstract class ShaderVariable {
    private int location;
    private final int program;

    public ShaderVariable(int program) {
        this.program = program;
    }

    public abstract void apply();

    protected final int getProgram() {
        return this.program;
    }

    protected final void setLocation(int location) {
        this.location = location;
    }

    protected final int getLocation() {
        return this.location;
    }
}
