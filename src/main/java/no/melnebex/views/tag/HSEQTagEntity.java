package no.melnebex.views.tag;

/**
 * One choice of a checkbox field: its label, its option id, and whether it starts checked.
 */
public class HSEQTagEntity {

    private final String title;
    private final String id;
    private final boolean checked;

    public HSEQTagEntity(String title, String id, boolean checked) {
        this.title = title;
        this.id = id;
        this.checked = checked;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    /**
     * The starting state only; taps in FlowTagLayout do not change it.
     */
    boolean isChecked() {
        return checked;
    }
}
