/*
 * Shows how request and response beans are declared for the runner. Each request bean names its
 * response type through its APIRequest type argument, and JAXB annotations map fields to the API's
 * element names. One page class serves both paging styles. main creates three volumes and then
 * lists them in batches of two.
 */
package com.soltevo.autozapi.example;

import com.soltevo.autozapi.client.ZapiRunner;
import com.soltevo.autozapi.client.ZapiTarget;
import com.soltevo.autozapi.marshal.ApiMarshallerFactory;
import com.soltevo.common.zapi.annotation.APIRequest;
import com.soltevo.common.zapi.annotation.APIResponse;
import com.soltevo.common.zapi.annotation.GetIterAPIRequest;
import com.soltevo.common.zapi.annotation.GetIterAPIResponse;
import com.soltevo.common.zapi.annotation.IterStartAPIRequest;
import com.soltevo.common.zapi.annotation.IterStartAPIResponse;

import java.net.URL;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

// Creates volumes in a vserver of the server at the given URL and prints them back.
public class Example {

    public static void main(String[] args) throws Exception {
        // args[0] is the server URL; user info in it, if present, is sent as Basic credentials.
        ZapiRunner runner = new ZapiRunner(new ZapiTarget(new URL(args[0]), ZapiTarget.Type.CLUSTER, ZapiTarget.Encoding.XML),
                new ApiMarshallerFactory()).withVServer("vs1");
        for (String name : List.of("vol1", "vol2", "vol3")) {
            // If the server rejects a name that is already taken, run throws ApiExecutionException
            // and the remaining volumes are not created.
            runner.run(new VolumeCreate(name, "1g"));
        }
        // forEachRemaining drains the iterator, so the end call goes out after the empty batch;
        // size is filled from each record's size element.
        runner.iterate(new VolumeListInfoIterStart(), 2).forEachRemaining(volume -> System.out.println(volume + " " + volume.size));
    }

    /**
     * Public fields map by JAXB default to elements named name and size; toString returns only the
     * name, which the tests compare listings against.
     */
    public static class Volume {
        public String name;
        public String size;

        public String toString() {
            return name;
        }
    }

    @XmlRootElement(name = "volume-create")
    public static class VolumeCreate extends Volume implements APIRequest<NoOutputs<VolumeCreate>> {
        /**
         * JAXB needs the no-argument constructor to build beans.
         */
        public VolumeCreate() {
        }

        public VolumeCreate(String name, String size) {
            this.name = name;
            this.size = size;
        }
    }

    /**
     * The response of calls with no outputs; it maps no elements, so any reply content is ignored.
     */
    public static class NoOutputs<S> implements APIResponse<S> {
    }

    @XmlRootElement(name = "volume-get-iter")
    public static class VolumeGetIter implements GetIterAPIRequest<VolumePage, Volume> {
        /**
         * Sent as max-records. tag is sent as a tag element, which JAXB leaves out while it is
         * null, so the first page is requested without a tag.
         */
        @XmlElement(name = "max-records")
        public Integer maxRecords;
        public String tag;

        public void setTag(String tag) {
            this.tag = tag;
        }
    }

    // A page of volume-get-iter, or a batch of volume-list-info-iter-next.
    public static class VolumePage implements GetIterAPIResponse, APIResponse<VolumeGetIter> {
        /**
         * A given reply carries only one of these wrappers: attributes-list comes from
         * volume-get-iter and volumes from the next call. The field for the absent wrapper stays
         * null.
         */
        @XmlElementWrapper(name = "attributes-list")
        @XmlElement(name = "volume-attributes")
        public List<Volume> page;
        @XmlElementWrapper(name = "volumes")
        @XmlElement(name = "volume-info")
        public List<Volume> batch;
        /**
         * Absent on the last page, which leaves nextTag null and ends the paging.
         */
        @XmlElement(name = "next-tag")
        public String nextTag;

        public String getNextTag() {
            return nextTag;
        }

        public List<Volume> getRecords() {
            // page is used when present, otherwise batch; when neither wrapper is present both are
            // null, and the iterator reads null as no records.
            return page != null ? page : batch;
        }
    }

    /**
     * Has no fields, so it is sent as an empty element.
     */
    @XmlRootElement(name = "volume-list-info-iter-start")
    public static class VolumeListInfoIterStart implements IterStartAPIRequest<VolumeListInfoIterStartResponse, Volume> {
        /**
         * Covariant return types narrow the interface methods, and the tag and batch size are
         * carried into the next request.
         */
        public VolumeListInfoIterNext nextRequest(String tag, int maximum) {
            VolumeListInfoIterNext next = new VolumeListInfoIterNext();
            next.tag = tag;
            next.maximum = maximum;
            return next;
        }

        public VolumeListInfoIterEnd endRequest(String tag) {
            VolumeListInfoIterEnd end = new VolumeListInfoIterEnd();
            end.tag = tag;
            return end;
        }
    }

    /**
     * Not a root element. It is decoded by declared type, so the results element's name doesn't
     * matter, and tag is read from a tag child.
     */
    public static class VolumeListInfoIterStartResponse implements IterStartAPIResponse, APIResponse<VolumeListInfoIterStart> {
        public String tag;

        public String getTag() {
            return tag;
        }
    }

    @XmlRootElement(name = "volume-list-info-iter-next")
    public static class VolumeListInfoIterNext implements APIRequest<VolumePage> {
        public String tag;
        public int maximum;
    }

    @XmlRootElement(name = "volume-list-info-iter-end")
    public static class VolumeListInfoIterEnd implements APIRequest<NoOutputs<VolumeListInfoIterEnd>> {
        public String tag;
    }
}
